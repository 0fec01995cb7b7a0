/*
 * Shows the tickets stored on the device in a RecyclerView, one row each: a round coloured
 * initial, the title and, when there is one, the last message with its relative time. The list is
 * the one TicketListFragment refills in place, so the adapter reads it by position and relies on
 * notifyDataSetChanged. A tap hands the row's current ticket to the listener's openTicket.
 */
package app.pelnetia.earn.parser;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.support.ticket.ticket;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ticket}
 */
public class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.TicketViewHolder> {

    /**
     * The same list object that TicketListFragment clears and refills.
     */
    private final List<ticket> tickets;
    private final TicketListFragment.TicketListListener listener;

    public TicketAdapter(List<ticket> items, TicketListFragment.TicketListListener listener) {
        tickets = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final TicketViewHolder holder, int position) {
        holder.ticket = tickets.get(position);
        // First character of the title in upper case; an empty title throws
        // StringIndexOutOfBoundsException.
        holder.iconText.setText(tickets.get(position).getTitle().substring(0,1).toUpperCase());
        GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
        shape.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        // The colour is stored as a decimal string of a colour int, as NewTicketFragment writes it
        // with String.valueOf; any other text throws NumberFormatException.
        int bgColor = Integer.valueOf(tickets.get(position).getBgColor());
        shape.setColor( bgColor );
        holder.iconText.setBackground(shape);
        // The text colour comes from the same bgColor through AppUtils.getContrastColor, so it
        // changes with each stored colour.
        holder.iconText.setTextColor( AppUtils.getContrastColor(bgColor) );

        // The time and preview are written when a last message exists, and cleared otherwise so a
        // recycled row keeps no other ticket's. lastMessageTime must then parse as a long.
        if( !TextUtils.isEmpty(tickets.get(position).getLastMessage()) ) {
            holder.timeText.setText( AppUtils.formatTimeAgo(Long.valueOf(tickets.get(position).getLastMessageTime())) );
            holder.messageText.setText(AppUtils.formatHtml(tickets.get(position).getLastMessage()));
        } else {
            holder.timeText.setText("");
            holder.messageText.setText("");
        }

        // The title is rendered as HTML, like the message preview.
        holder.titleText.setText(AppUtils.formatHtml(tickets.get(position).getTitle()));

        // Reads holder.ticket at click time, so a recycled row opens the ticket it was bound to
        // last.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    listener.openTicket(holder.ticket);
                }
            }
        });
    }

    @Override
    public TicketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_ticket, parent, false);
        return new TicketViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    /**
     * Keeps the row's ticket for the click handler and the four text views, found once for each
     * inflated row.
     */
    public class TicketViewHolder extends RecyclerView.ViewHolder {
        public ticket ticket;
        public final View rootView;
        public final TextView titleText;
        public final TextView messageText;
        public final TextView iconText;
        public final TextView timeText;


        public TicketViewHolder(View view) {
            super(view);
            rootView = view;
            iconText = view.findViewById(R.id.icon);
            messageText = view.findViewById(R.id.message);
            titleText = view.findViewById(R.id.title);
            timeText = view.findViewById(R.id.time);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + messageText.getText() + "'";
        }
    }
}

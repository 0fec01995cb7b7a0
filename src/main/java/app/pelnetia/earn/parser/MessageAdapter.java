/*
 * Renders a ticket's message thread in a RecyclerView and picks one of two row layouts for each
 * message. getItemViewType gives type 0 for the viewer's own messages, or when the author lookup
 * fails, and type 1 otherwise. onCreateViewHolder turns that type into MyMessageViewHolder or
 * TheirMessageViewHolder. The message list and the users map are stored as the references the
 * owner passed in, so the owner fills them and then calls notifyDataSetChanged. onBindViewHolder
 * sets the holder's message and user before calling bind, and each subclass extends bind to draw
 * its own extras.
 */
package app.pelnetia.earn.parser;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.EditProfile;
import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.support.ticket.Message;
import app.pelnetia.earn.support.ticket.User;

import java.util.HashMap;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Message}
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    /**
     * Held by reference from the owning fragment; the adapter only reads it by position and never
     * changes it.
     */
    private final List<Message> messages;
    /**
     * Maps a message's userId to its author; getItemViewType reads it, and onBindViewHolder copies
     * each author into its holder.
     */
    private final HashMap<String, User> users;
    /**
     * Compared with the author's username, not the author's userId, to mark a message as the
     * viewer's own.
     */
    private final String currentUserId;
    /**
     * May be null; the row click handler checks it before calling.
     */
    private final TicketMessageFragment.TicketMessageListener listener;

    public MessageAdapter( String currentUserId, HashMap<String, User> users, List<Message> messages, TicketMessageFragment.TicketMessageListener listener) {
        this.messages = messages;
        this.users = users;
        this.currentUserId = currentUserId;
        this.listener = listener;
    }

    /**
     * Returns 0 when the author's username equals currentUserId. Any exception along the way, such
     * as a null User for an unknown userId, also gives 0, so only a found author with a different
     * username reaches 1. Example: currentUserId "amy" with author username "amy" gives 0; with
     * "bob" it gives 1.
     */
    @Override
    public int getItemViewType(int position) {
        String username = "";
        try {
            username = users.get( messages.get(position).getUserId() ).getUsername();
            if(currentUserId.equals(username)) return 0;
        } catch (Exception e) {
            return 0;
        }

        return 1;
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, int position) {
        // Both fields must be set before bind, because bind reads them.
        holder.message = messages.get(position);
        holder.user = users.get(messages.get(position).getUserId());
        holder.bind();
        // A new listener on every bind reads holder.message at click time, so a recycled row
        // reports the message it shows now.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    listener.onMessageClicked(holder.message);
                }
            }
        });
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // 0 is getItemViewType's own-message type; every other value falls through to the other
        // person's layout.
        if(viewType == 0){
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.my_message, parent, false);
            return new MyMessageViewHolder(view);
        }

        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.their_message, parent, false);
        return new TheirMessageViewHolder(view);

    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Base holder for both layouts, which must both hold message_body, time and status views; only
     * MyMessageViewHolder uses statusIcon.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {

        public Message message;
        public User user;
        public final View rootView;
        public final TextView bodyText;
        public final TextView timeText;
        public final ImageView statusIcon;


        public MessageViewHolder(View view) {
            super(view);
            rootView = view;
            bodyText = view.findViewById(R.id.message_body);
            timeText = view.findViewById(R.id.time);
            statusIcon = view.findViewById(R.id.status);
        }

        public void bind(){
            bodyText.setText(AppUtils.formatHtml( message.getMessage() ));
            // Times are kept as strings (sendMessage writes epoch seconds), so they are parsed
            // here; a null or non-int string throws NumberFormatException.
            timeText.setText(AppUtils.formatTimeAgo( Integer.parseInt(message.getTime()) ));
        }

        @Override
        public String toString() {
            return super.toString() + " '" + bodyText.getText() + "'";
        }
    }

    /**
     * Holder for the viewer's own messages; it adds a delivery icon after the shared text.
     */
    public class MyMessageViewHolder  extends MessageViewHolder {

        public MyMessageViewHolder(View view){
            super(view);
        }

        @Override
        public void bind(){
            super.bind();
            // status 1 means the message was delivered to the server
            if(message.getStatus()!=Message.STATUS_SYNC) {
                statusIcon.setImageResource(R.drawable.ic_access_time);
            } else {
                statusIcon.setImageResource(R.drawable.ic_check);
            }
        }
    }

    /**
     * Holder for other people's messages; it adds the author's name and a round initial avatar
     * coloured from the User.
     */
    public class TheirMessageViewHolder extends  MessageViewHolder {

        public final TextView nameText;
        public final TextView avatarText;

        public TheirMessageViewHolder(View view){
            super(view);

            nameText = view.findViewById(R.id.name);
            avatarText = view.findViewById(R.id.avatar);

        }

        @Override
        public void bind(){
            super.bind();
            nameText.setText(user.getName());
            // substring(0,1) needs a non-empty name; an empty name throws
            // StringIndexOutOfBoundsException.
            avatarText.setText( user.getName().substring(0,1).toUpperCase() );
            // A fresh oval on each bind, so every avatar keeps its own author's background colour.
            GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            shape.setColor( user.getBgColor() );
            avatarText.setBackground(shape);
            avatarText.setTextColor(user.getTextColor());

            // Both listeners are reset on each bind and open the profile of whatever user the
            // holder has at click time.
            avatarText.setOnClickListener( view -> openProfile() );
            nameText.setOnClickListener( view -> openProfile() );

        }

        /**
         * Starts EditProfile with the author's username as the "username" extra.
         * FLAG_ACTIVITY_NEW_TASK lets the start work from the view's context, which need not be an
         * Activity.
         */
        void openProfile(){
            Intent profileIntent = new Intent(avatarText.getContext(), EditProfile.class);
            profileIntent.putExtra("username", user.getUsername());
            profileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            avatarText.getContext().startActivity( profileIntent );
        }
    }
}

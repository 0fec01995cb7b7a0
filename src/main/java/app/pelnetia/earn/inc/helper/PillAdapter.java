/*
 * Shows pills as rounded chips, each with text, an optional icon and a background tinted with the
 * pill's color, and reports taps to an optional PillClickListener. The pill list is shared with
 * the caller, who changes it and calls refresh to redraw. The listener is a public field, so it
 * can be set after construction, but rows bound while it is null get no click handler.
 */
package app.pelnetia.earn.inc.helper;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.model.Pill;

import java.util.ArrayList;

public class PillAdapter extends RecyclerView.Adapter<PillAdapter.PillViewHolder> {

    public ArrayList<Pill> pills;

    public PillClickListener listener;

    public PillAdapter(ArrayList<Pill> pills) {
        this.pills = pills;
    }

    @Override
    public void onBindViewHolder(PillViewHolder holder, final int position) {
        holder.pill = pills.get(position);
        holder.bind();
        // The listener is checked at bind time, so one set later only reaches rows bound after
        // that, for example after refresh.
        if (listener != null) {
            holder.root.setOnClickListener(view -> {
                listener.onPillClick(holder.pill);
            });
        }
    }

    public PillAdapter(ArrayList<Pill> pills, PillClickListener listener) {
        this.pills = pills;
        this.listener = listener;
    }

    @Override
    public PillViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_pill, parent, false);
        return new PillViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return pills.size();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public class PillViewHolder extends RecyclerView.ViewHolder {

        LinearLayout root;
        ImageView icon;
        TextView text;

        Pill pill;

        public PillViewHolder(View view) {
            super(view);
            // The inflated layout's root must be a LinearLayout, or this cast throws
            // ClassCastException.
            root = (LinearLayout) view;
            icon = root.findViewById(R.id.icon);
            text = root.findViewById(R.id.text);
        }

        public void bind() {
            text.setText(pill.getText());
            // A null icon hides the ImageView with GONE.
            if (pill.getIcon() != null) {
                icon.setImageDrawable(pill.getIcon());
            } else {
                icon.setVisibility(View.GONE);
            }

            // Tint the rounded background with the pill's color
            Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(root.getContext(), R.drawable.rounded_shape));
            // The pill's color int is applied as a tint over the rounded_shape background.
            DrawableCompat.setTint(drawable, pill.getColor());
            root.setBackground(drawable);

        }
    }

    public interface PillClickListener {
        void onPillClick(Pill pill);
    }
}

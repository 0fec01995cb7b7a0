/*
 * Shows earn-coin task buttons as rows with a thumbnail, title and subtitle, and forwards the
 * tapped row's button to the fragment's TaskClickListener. The button list is shared with the
 * caller, who changes it and then calls refresh to redraw every row. Thumbnails load through the
 * Volley ImageLoader held by RequestManager.
 */
package app.pelnetia.earn.inc.helper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;
import app.pelnetia.earn.fragments.EarnCoinFragment;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.model.EarnCoinTaskButton;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

public class EarnCoinTaskAdapter extends RecyclerView.Adapter<EarnCoinTaskAdapter.ButtonViewHolder> {

    ArrayList<EarnCoinTaskButton> buttons;

    EarnCoinFragment.TaskClickListener listener;

    public EarnCoinTaskAdapter(ArrayList<EarnCoinTaskButton> buttons, EarnCoinFragment.TaskClickListener listener) {
        this.buttons = buttons;
        this.listener = listener;
    }

    @Override
    public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_button_with_description, parent, false);
        return new ButtonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ButtonViewHolder holder, int position) {
        holder.button = buttons.get(position);
        holder.bind();

        // The lambda reads holder.button at tap time, which is the button from the holder's latest
        // bind.
        holder.itemView.setOnClickListener(view -> listener.onTaskClick(holder.button));
    }

    @Override
    public int getItemCount() {
        return buttons.size();
    }

    /**
     * Redraws all rows. Call it after changing the shared list, since the adapter sends no
     * finer-grained change notifications.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    class ButtonViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView title;
        TextView subtitle;

        public EarnCoinTaskButton button;

        public View itemView;

        public ButtonViewHolder(View view) {
            super(view);
            itemView = view;

            thumbnail = itemView.findViewById(R.id.thumbnail);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
        }

        public void bind() {
            title.setText(button.getTitle());
            subtitle.setText(button.getSubtitle());

            // Volley may call onResponse at once with a cached bitmap, or first with a null bitmap
            // and again once the load finishes. A failed load is ignored and leaves the current
            // image in place.
            RequestManager.getInstance(itemView.getContext()).getImageLoader()
                    .get(button.getThumbnail(), new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            thumbnail.setImageBitmap(response.getBitmap());
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });
        }
    }

}

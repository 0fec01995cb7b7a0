/*
 * Shows a list of Avatar items as thumbnails in a RecyclerView and tells a listener which one was
 * tapped. onCreateViewHolder inflates one row per holder. onBindViewHolder stores the item in that
 * holder, wires the tap, and starts an image fetch through the shared RequestManager's Volley
 * ImageLoader. The adapter reads the list it was given at bind time rather than a copy.
 */
package app.pelnetia.earn.inc.layout;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.model.Avatar;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

public class AvatarAdapter extends RecyclerView.Adapter<AvatarAdapter.AvatarViewHolder> {
    /**
     * The list passed to the constructor is kept as is, so getItemCount and onBindViewHolder
     * always reflect its current contents.
     */
    private ArrayList<Avatar> avatars;
    private OnAvatarClickListener listener;

    public AvatarAdapter(ArrayList<Avatar> avatars, OnAvatarClickListener listener) {
        this.avatars = avatars;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull AvatarViewHolder holder, int position) {
        // The item must be stored before loadThumbnail runs, because that method reads the
        // thumbnail URL from holder.avatar.
        holder.avatar = avatars.get(position);

        // The lambda reads holder.avatar when the tap happens, so a recycled holder reports the
        // item it was most recently bound to.
        holder.itemView.setOnClickListener(view -> listener.onAvatarClick(holder.avatar));
        holder.loadThumbnail();
    }

    @NonNull
    @Override
    public AvatarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_listview_avatar, parent, false);

        return new AvatarViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return avatars.size();
    }

    public class AvatarViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private Avatar avatar;
        private View itemView;

        public AvatarViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            thumbnail = this.itemView.findViewById(R.id.thumbnail);
        }

        public void loadThumbnail() {
            // A null or empty thumbnail URL starts no request.
            if (!TextUtils.isEmpty(avatar.getThumbnail())) {
                thumbnail.setPadding(0, 0, 0, 0);
                // Volley's ImageLoader may call onResponse once straight away with isImmediate
                // true and a null bitmap when the image is not cached, and again once it loads.
                // Load errors are ignored.
                RequestManager.getInstance(thumbnail.getContext()).getImageLoader().get(avatar.getThumbnail(),
                        new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                thumbnail.setImageBitmap(response.getBitmap());
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {}
                        });
            }
        }
    }

    public interface OnAvatarClickListener {
        void onAvatarClick(Avatar avatar);
    }
}

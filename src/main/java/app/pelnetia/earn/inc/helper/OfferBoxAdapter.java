/*
 * Shows offers as compact boxes with a thumbnail, title and payout, with no click handling.
 * onBindViewHolder stores the offer on the holder, and bind fills the views. It loads the
 * thumbnail through the RequestManager image loader and passes the text through
 * AppUtils.formatHtml.
 */
package app.pelnetia.earn.inc.helper;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.model.offerInfo;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

public class OfferBoxAdapter extends RecyclerView.Adapter<OfferBoxAdapter.OfferBoxViewHolder> {

    ArrayList<offerInfo> offers;
    public OfferBoxAdapter(ArrayList<offerInfo> offers) {
        this.offers = offers;
    }

    @Override
    public void onBindViewHolder(OfferBoxViewHolder holder, int position) {
        holder.offer = offers.get(position);
        holder.bind();
    }

    @Override
    public OfferBoxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_offer_box, parent, false);
        return new OfferBoxViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return offers.size();
    }

    class OfferBoxViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView title;
        TextView payout;

        offerInfo offer;

        View itemView;

        public OfferBoxViewHolder(View view) {
            super(view);

            itemView = view;
            thumbnail = itemView.findViewById(R.id.thumbnail);
            title = itemView.findViewById(R.id.title);
            payout = itemView.findViewById(R.id.payout);
        }

        public void bind() {
            // Volley may call onResponse at once with a cached or null bitmap and again when the
            // load finishes. Load errors are ignored and the old image stays.
            RequestManager.getInstance(itemView.getContext()).getImageLoader()
                    .get(offer.getThumbnail(), new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            thumbnail.setImageBitmap(response.getBitmap());
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });

            // Title and payout are written only when non-empty. An empty value leaves the text the
            // view already had, which on a recycled holder is the previous offer's.
            if (!TextUtils.isEmpty(offer.getTitle())) {
                title.setText(AppUtils.formatHtml(offer.getTitle()));
            }

            if (!TextUtils.isEmpty(offer.getPayout())) {
                payout.setText(AppUtils.formatHtml(offer.getPayout()));
            }
        }
    }
}

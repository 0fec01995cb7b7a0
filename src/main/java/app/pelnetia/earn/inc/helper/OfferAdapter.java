/*
 * Shows offers as cards with a thumbnail, title, intro, payout and button text, and opens
 * OfferActivity for the tapped offer. All the work happens in onBindViewHolder. It sets a click
 * listener that starts the activity with the offer as an extra, starts the thumbnail load, and
 * fills the text views, hiding the payout when there is none. The holder only finds the views and
 * exposes a setter for the row's click listener.
 */
package app.pelnetia.earn.inc.helper;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.OfferActivity;
import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.model.offerInfo;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

public class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.OfferViewHolder> {

    List<offerInfo> offers;

    private Context context;

    public OfferAdapter(Context context,List<offerInfo> offers) {
        this.offers = offers;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(OfferViewHolder holder, int position) {

        // Captured on each bind, so the listener opens the offer this row currently shows.
        final offerInfo offer = offers.get(position);
        holder.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, OfferActivity.class);
                // offerInfo is passed as an extra, so it must be Serializable or Parcelable for
                // this overload to compile.
                i.putExtra("offer", offer);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the stored context is not an
                // Activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                // On API 21 and up the new activity scales up from the tapped card. The animation
                // starts from a bitmap the size of the card, filled with one solid color and
                // placed at offset 0,0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                    b.eraseColor(Color.parseColor("#308cf8"));
                    ActivityOptions opts = ActivityOptions.makeThumbnailScaleUpAnimation(v, b, 0, 0);

                    context.startActivity(i, opts.toBundle());
                } else {
                    context.startActivity(i);
                }
            }
        });

        // Volley may answer at once with a null bitmap and again when the load finishes. Errors
        // are ignored, leaving the current image.
        RequestManager.getInstance(context).getImageLoader()
                .get(offer.getThumbnail(), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        holder.thumbnail.setImageBitmap(response.getBitmap());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        // Intro and title pass through AppUtils.formatHtml, while the button text is set as is.
        holder.intro.setText(AppUtils.formatHtml(offer.getIntro()));
        holder.title.setText(AppUtils.formatHtml(offer.getTitle()));
        holder.actionBtn.setText(offer.getButtonText());


        // Visibility is set in both branches because holders are recycled. A null or empty payout
        // hides the view.
        if (TextUtils.isEmpty(offer.getPayout())) {
            holder.payout.setVisibility(View.GONE);
        } else {
            holder.payout.setVisibility(View.VISIBLE);
            holder.payout.setText(AppUtils.formatHtml(offer.getPayout()));
        }
    }

    @Override
    public int getItemCount() {
        return offers.size();
    }

    @Override
    public OfferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.offer_list_item, parent, false);

        return new OfferViewHolder(view);
    }

    public static class OfferViewHolder extends RecyclerView.ViewHolder {


        private ImageView thumbnail;
        private TextView title;
        private TextView payout;
        private TextView actionBtn;
        private TextView intro;
        private View itemView;


        public OfferViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            thumbnail = itemView.findViewById(R.id.thumbnail);
            title = itemView.findViewById(R.id.title);
            payout = itemView.findViewById(R.id.payout);
            actionBtn = itemView.findViewById(R.id.actionBtn);
            intro = itemView.findViewById(R.id.intro);

        }

        public void setItemClickListener(View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
        }
    }


}

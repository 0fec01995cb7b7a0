/*
 * Shows one offer passed in the launching intent's serializable "offer" extra. Its HTML fields
 * fill the text views, its thumbnail loads through the shared Volley image loader, and its action
 * and optional help buttons open the offer and help URLs in whatever app handles them. Analytics
 * logs an impression with the username and offer id on creation, and a click event with the same
 * values when the action button is tapped.
 */
package app.pelnetia.earn;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.transition.Explode;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.model.offerInfo;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.firebase.analytics.FirebaseAnalytics;

public class OfferActivity extends AppCompatActivity {

    /**
     * Set by loadOffer at the start of onCreate's setup; every later step reads it, so the rest of
     * onCreate assumes the extra is present.
     */
    private offerInfo offer;
    private FirebaseAnalytics analytics;

    public void loadOffer() {
        offer = (offerInfo)getIntent().getSerializableExtra("offer");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content transitions must be requested before setContentView, and Explode exists only
        // from Lollipop on, which is why the version check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setEnterTransition(new Explode());
            getWindow().setExitTransition(new Explode());
        }

        setContentView(R.layout.activity_offer);

        // getActionBar returns the framework action bar. Any exception, such as when it is null,
        // is swallowed so that the screen still loads.
        try {
            getActionBar().show();
        }
        catch (Exception e) {

        }

        loadOffer();

        analytics = FirebaseAnalytics.getInstance(this);
        UserDataStore userData = new UserDataStore(getApplicationContext());
        Bundle analyticsParams = new Bundle();
        analyticsParams.putString("username", userData.getUsername());
        analyticsParams.putString("offerId", offer.getOfferId());

        analytics.logEvent("OfferActivity_impression", analyticsParams);

        TextView title = findViewById(R.id.title);
        title.setText(AppUtils.formatHtml(offer.getTitle()));

        TextView intro = findViewById(R.id.intro);
        intro.setText(AppUtils.formatHtml(offer.getIntro()));

        final ImageView thumbnail = findViewById(R.id.thumbnail);

        TextView description = findViewById(R.id.description);
        TextView rule        = findViewById(R.id.rule);
        TextView points      = findViewById(R.id.points);

        Button button = findViewById(R.id.btnAction);

        description.setText(AppUtils.formatHtml(offer.getDescription()));
        rule.setText(AppUtils.formatHtml(offer.getRule()));
        points.setText(AppUtils.formatHtml(offer.getPayout()));
        button.setText(offer.getButtonText());

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click event reuses analyticsParams from the impression, so it carries the
                // same username and offerId.
                analytics.logEvent("offerActivity_click", analyticsParams);
                Intent offerIntent = new Intent(Intent.ACTION_VIEW);
                offerIntent.setData(Uri.parse(offer.getOfferUrl()));
                startActivity(offerIntent);
            }
        });

        // Volley may call this first with isImmediate true and a null bitmap before the download
        // finishes, then again with the image. A load error leaves the thumbnail as the layout set
        // it.
        RequestManager.getInstance(this).getImageLoader().get(offer.getThumbnail(), new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                thumbnail.setImageBitmap(response.getBitmap());
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        final LinearLayout helpLayout = findViewById(R.id.helpLayout);
        // The help block becomes visible only when the offer asks for it. Otherwise it keeps its
        // layout visibility, and its text and button are never filled.
        if (offer.getShowHelpButton()) {

            helpLayout.setVisibility(LinearLayout.VISIBLE);

            final TextView helpText = findViewById(R.id.helpText);

            helpText.setText(AppUtils.formatHtml(offer.getHelpText()));

            final Button helpButton = findViewById(R.id.helpButton);

            helpButton.setText(offer.getHelpButton());
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(offer.getHelpUrl()));
                    // FLAG_ACTIVITY_NEW_TASK opens the help link in a separate task, unlike the
                    // action button's link.
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(browserIntent);
                }
            });
        }



    }
}

/*
 * Builds a small notice box whose message and optional action button come from a server. The
 * constructors only find the child views, so the box has no content until loadNotification is
 * called. loadNotification hides the box and POSTs to the notification endpoint, sending the login
 * key, location and action as query parameters and the version in the body. It shows the box only
 * when the JSON reply has status 200. Call setLocation before loadNotification, because location
 * is read when the URL is built.
 */
package app.pelnetia.earn.inc.layout;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.RequestManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.android.material.card.MaterialCardView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class notification extends LinearLayout {

    /**
     * Sent as the location query parameter. It is null until setLocation is called.
     */
    private String location;
    private MaterialCardView container;
    private TextView textView;
    /**
     * Public and also returned by getActionBtn, so callers can restyle or rewire the button.
     */
    public MaterialCardView actionButton;
    private TextView actionButtonText;

    public notification(Context context) {
        super(context);
        initViews(context);
    }

    public MaterialCardView getActionBtn() {
        return actionButton;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is true, so the layout's views become children of this LinearLayout and the
        // findViewById calls below find them.
        inflater.inflate(R.layout.layout_notification_small_box, this, true);
        container = findViewById(R.id.container);
        textView = findViewById(R.id.text);
        actionButton = findViewById(R.id.actionBtn);
        actionButtonText = findViewById(R.id.actionBtnText);
    }

    public notification(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public notification(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public notification(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    public void loadNotification() {
        final HashMap<String, String> params = new HashMap<>();

        try {
            // If the string lookup throws NullPointerException, the body is sent without a
            // version.
            params.put("version", getContext().getString(R.string.version));
        } catch (NullPointerException ignored) {}

        // The box stays hidden unless a successful reply is parsed, so network failures and
        // non-200 statuses show nothing.
        container.setVisibility(GONE);

        LoginSession session = new LoginSession(getContext());
        // The login key comes from the stored session and is sent along with location and a fixed
        // action of "get".
        String url = Uri.parse("https://rewards.example/ajax/notification.php?__nonce=NONCE_PLACEHOLDER").buildUpon()
            .appendQueryParameter("loginKey", session.getPrivateKey())
            .appendQueryParameter("location", location)
            .appendQueryParameter("action", "get")
            .build()
            .toString();

        StringRequest stringPostRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // The expected reply carries status and a data object holding msg,
                            // show_btn, and, when the button is shown, btn_text and action.
                            if (jsonObject.getInt("status") == 200) {
                                JSONObject dataObj = jsonObject.getJSONObject("data");

                                // Any JSONException from here on ends handling at the key that
                                // failed, and the outer catch swallows it.
                                container.setVisibility(VISIBLE);
                                textView.setText(AppUtils.formatHtml(dataObj.getString("msg")));

                                if (dataObj.getBoolean("show_btn")) {
                                    actionButtonText.setText(
                                            AppUtils.formatHtml(dataObj.getString("btn_text")));

                                    // The action is parsed once per reply. Tapping opens it with
                                    // ACTION_VIEW, so a web URL opens in a browser.
                                    Uri actionUri = Uri.parse(dataObj.getString("action"));

                                    actionButton.setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // FLAG_ACTIVITY_NEW_TASK lets the view's context
                                                    // start the activity even when that context is not
                                                    // an Activity.
                                                    getContext().startActivity(
                                                            new Intent(Intent.ACTION_VIEW)
                                                                    .setData(actionUri)
                                                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                                }
                                            });
                                } else {
                                    // With show_btn false, the button is removed from the layout
                                    // and only the message shows.
                                    actionButton.setVisibility(GONE);
                                }
                            }
                        } catch (Exception e) {}
                    }
                }, new Response.ErrorListener() {
            // Network errors are ignored and the box stays hidden.
            @Override
            public void onErrorResponse(VolleyError error) {}
        }) {
            // Sent as the POST body
            @Override
            protected Map<String,String> getParams(){
                return params;
            }
        };
        // The request goes on the shared Volley queue, which delivers both listeners on the main
        // thread, so the view updates above are made there.
        RequestManager.getInstance(getContext()).addToRequestQueue(stringPostRequest);
    }
}

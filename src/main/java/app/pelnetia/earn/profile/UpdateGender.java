/*
 * Lets the user choose male or female and saves the choice to the server. The activity is itself
 * the click listener for both option rows: onClick records the choice and tints the chosen
 * thumbnail. The continue card calls saveProfile, which refuses to send without a choice, posts it
 * with the login key and, on a 200 status, stores it locally, shows the server messages and opens
 * UploadAvatar.
 */
package app.pelnetia.earn.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.UserDataStore;

import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.android.material.card.MaterialCardView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateGender extends AppCompatActivity implements View.OnClickListener {

    LinearLayout male;

    LinearLayout female;

    ImageView male_thumbnail;

    ImageView female_thumbnail;

    MaterialCardView continueBtn;

    /**
     * Null until an option is tapped; it holds the text of the prompt_male or prompt_female
     * string, so the value sent follows the app's current language.
     */
    String gender;

    /**
     * Read once in onCreate and reused for every save.
     */
    String loginKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_gender);

        ButterKnife.bind(this);

        LoginSession loginSession = new LoginSession(this);

        this.loginKey = loginSession.getPrivateKey();

        // Must follow ButterKnife.bind, which assigns these views; the options go to onClick below
        // and the continue card to saveProfile.
        male.setOnClickListener(this);
        female.setOnClickListener(this);

        this.continueBtn.setOnClickListener(v->{
            saveProfile();
        });
    }


    @Override
    public void onClick(View v) {
        // Only the two option rows are registered, so any other id leaves the state unchanged.
        switch(v.getId()) {
            case R.id.male:
                gender = this.getResources().getString(R.string.prompt_male);
                // Both thumbnails are set on every tap, so exactly one stays highlighted after
                // switching.
                setThumbnailSelected(male_thumbnail, true);
                setThumbnailSelected(female_thumbnail, false);
                break;

            case R.id.female:
                gender = this.getResources().getString(R.string.prompt_female);
                setThumbnailSelected(male_thumbnail, false);
                setThumbnailSelected(female_thumbnail, true);
                break;
        }
    }

    void setThumbnailSelected(ImageView view, boolean selected){
        if(selected){
            // SRC_IN paints the color over the image's opaque pixels only, keeping the icon's
            // shape.
            view.setColorFilter(ContextCompat.getColor(this, R.color.colorSecondary), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        else{
            view.setColorFilter(ContextCompat.getColor(this, R.color.colorMuted), android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }


    private void saveProfile(){

        // No request is sent until an option has been tapped.
        if(TextUtils.isEmpty(this.gender)){
            showError(this.getResources().getString(R.string.error_select_gender));
            return;
        }

        // The key goes in the query string; gender goes in the POST form body through getParams.
        String url = "https://api.example/ajax/profile.php?__nonce=NONCE_PLACEHOLDER&loginKey="+ this.loginKey;

        final Map<String, String> params = new HashMap<>();

        params.put("gender", this.gender);

        showToast(UpdateGender.this.getResources().getString(R.string.prompt_processing));

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            /**
             * Called when a response is received.
             */
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject obj  =   new JSONObject(response);
                    int statusCode  =   obj.getInt("status");

                    if(statusCode  == 200){
                        // A missing data object throws here and the catch shows its message, so
                        // nothing is stored.
                        JSONObject data = obj.getJSONObject("data");
                        /**
                         * Update Session
                         */
                        new UserDataStore(UpdateGender.this.getApplicationContext()).setGender(gender);

                        JSONArray msg = obj.getJSONArray("msg");
                        for(int i=0; i<msg.length(); i++){
                            showToast(msg.getString(i));
                        }

                        // This activity is not finished, so Back from UploadAvatar returns to this
                        // screen.
                        openUploadAvatar();

                    }

                    else{

                        // Each message in err becomes its own toast.
                        JSONArray errors = obj.getJSONArray("err");

                        for(int i =0; i<errors.length(); i++){
                            showError(errors.getString(i));
                        }
                    }


                } catch (Exception e) {
                    showError(e.getMessage());
                }

            }
        }, new Response.ErrorListener() {

            /**
             * Called when the request fails.
             */
            @Override
            public void onErrorResponse(VolleyError error) {
                // Connection failures and HTTP error codes show one generic message.
                showError(UpdateGender.this.getResources().getString(R.string.error_server));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Asynchronous; the listeners above run later on the main thread.
        RequestManager.getInstance(this).addToRequestQueue(strReq);
    }

    void showError(String message){
        showToast(message);
    }

    void showToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    void openUploadAvatar(){
        Intent i = new Intent(this, UploadAvatar.class);
        startActivity(i);
    }
}

/*
 * Lets a signed-in user enter a sponsor code to claim a sponsor bonus, or decline it and move on
 * to MainActivity. onCreate wires up the input, submit and skip controls and plays the intro
 * animations. submitSponsor posts the code with the session key through the shared Volley queue.
 * On status 200 it stores the sponsor in UserDataStore and calls showCongratulation; on any other
 * status showMessage shows the server's "err" text. A sponsor already held in WelcomePrefs is
 * submitted automatically when UserDataStore has none, and both exits start MainActivity and
 * finish this activity.
 */
package app.pelnetia.earn;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.WelcomePrefs;
import app.pelnetia.earn.inc.animation.DampedOscillationInterpolator;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import com.google.android.material.card.MaterialCardView;
import com.robinhood.ticker.TickerUtils;
import com.robinhood.ticker.TickerView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSponsor extends AppCompatActivity {
    FrameLayout backgroundLayout;
    TextView messageView;
    EditText sponsorInput;
    /**
     * Hidden in onCreate and made visible only by showCongratulation, after the server accepts the
     * sponsor.
     */
    private FrameLayout congratulationLayout;
    private TickerView bonusTicker;
    private TextView skipButton;
    private UserDataStore userPrefs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_sponsor);
        userPrefs = new UserDataStore(this);
        backgroundLayout = findViewById(R.id.container);
        congratulationLayout = findViewById(R.id.congratulationContainer);
        congratulationLayout.setVisibility(View.GONE);
        bonusTicker = findViewById(R.id.bonusPoints);
        // Giving the ticker both the number and the alphabetical character lists lets it animate
        // non-digit characters of the formatted points string as well as digits.
        bonusTicker.setCharacterLists(TickerUtils.provideNumberList() + TickerUtils.provideAlphabeticalList());
        skipButton = findViewById(R.id.skipBtn);
        MaterialCardView submitBtn = findViewById(R.id.submitSponsor);
        sponsorInput = findViewById(R.id.sponsor);
        submitBtn.setOnClickListener(v-> {
            // Only a truly empty field is rejected here; whitespace-only input passes and is sent
            // to the server as typed.
            if (TextUtils.isEmpty(sponsorInput.getText().toString())) {
                sponsorInput.setError(getString(R.string.error_field_required));
            } else {
                submitSponsor();
            }
        });
        sponsorInput.setOnEditorActionListener((v,id, event)->{
            // Both the keyboard's send action and a hardware Enter key-down go through
            // performClick, so the empty-field check in the click listener also applies to them;
            // returning true consumes the event.
            if (id == EditorInfo.IME_ACTION_SEND
                    || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                submitBtn.performClick();
                return true;
            }
            return false;
        });
        skipButton.setOnClickListener(v-> showConfirmDialog());
        messageView = findViewById(R.id.message);
        TextView sponsorTos = findViewById(R.id.sponsor_tos);
        // The bonus amount comes from UserDataStore, so the terms text, the ticker, the
        // congratulation text and the decline dialog all show the same number.
        sponsorTos.setText(getString(R.string.sponsor_tos, userPrefs.getSponsorBonus()));
        startIntroAnimations();
        WelcomePrefs prefs = new WelcomePrefs(this);
        // Auto-submit runs only when WelcomePrefs holds a non-empty sponsor and UserDataStore has
        // none yet, so a user who already has a stored sponsor is not resubmitted.
        if (!TextUtils.isEmpty(prefs.getSponsor()) && TextUtils.isEmpty(userPrefs.getSponsor())) {
            sponsorInput.setText(prefs.getSponsor());
            submitSponsor();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, so each time the activity becomes visible the ticker rolls to
        // the bonus text over three seconds.
        bonusTicker.setAnimationDuration(3000L);
        bonusTicker.setText(getString(R.string.points, userPrefs.getSponsorBonus()));
    }

    /**
     * isError picks the error colour, otherwise the success colour; the view stays visible
     * afterwards and is reused for later messages.
     */
    void showMessage(String message, boolean isError) {
        if (isError) {
            messageView.setTextColor(getResources().getColor(R.color.colorError));
        } else {
            messageView.setTextColor(getResources().getColor(R.color.colorSuccess));
        }
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    void showCongratulation() {
        congratulationLayout.setVisibility(View.VISIBLE);
        // The burst starts at the centre of backgroundLayout, halving its current size; for
        // example, 1080 by 1920 pixels gives a centre of (540, 960).
        com.github.jinatonic.confetti.CommonConfetti.explosion(backgroundLayout,backgroundLayout.getWidth()/2,backgroundLayout.getHeight()/2,
                AppUtils.getThemeColors(this)).oneShot();
        com.github.jinatonic.confetti.CommonConfetti.rainingConfetti(backgroundLayout, AppUtils.getThemeColors(this)).infinite();
        TextView pointsText = findViewById(R.id.congratulationText2);
        TextView bonusAddedText = findViewById(R.id.congratulationText3);
        bonusAddedText.setVisibility(View.GONE);
        pointsText.setText(getString(R.string.points,userPrefs.getSponsorBonus()));
        // The same Animation object plays on both texts: the points text bounces for 500 ms, and
        // the second text starts at 600 ms, just after the first bounce ends.
        final Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        double decay = 0.1;
        double frequency = 20;
        myAnim.setInterpolator(new DampedOscillationInterpolator(decay, frequency));
        myAnim.setDuration(500L);
        pointsText.startAnimation(myAnim);
        new Handler().postDelayed(() -> {
            bonusAddedText.setVisibility(View.VISIBLE);
            bonusAddedText.startAnimation(myAnim);
        },600);
        MaterialCardView continueButton = findViewById(R.id.continueToMainActivity);
        continueButton.setOnClickListener(v->{
            Intent intent = new Intent(UpdateSponsor.this, MainActivity.class);
            startActivity(intent);
            finish();
        });
        // The continue button starts 1000 px to the left of its place and slides back to 0 over
        // 500 ms. It starts after 1200 ms, once both text bounces have run.
        continueButton.setTranslationX(-1000);
        ObjectAnimator valueAnimator = ObjectAnimator.ofFloat(continueButton, "translationX", 0);
        valueAnimator.setDuration(500);

        new Handler().postDelayed(valueAnimator::start,1200);


    }
    /**
     * "Wait" only closes the dialog and leaves the user on this screen. The decline button skips
     * the sponsor step completely.
     */
    public void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(UpdateSponsor.this);
        builder.setTitle(getString(R.string.dialog_are_you_sure_title));
        builder.setMessage(getString(R.string.sponsor_tos_not_agree, userPrefs.getSponsorBonus()));
        builder.setIcon(R.mipmap.ic_launcher_round);
        builder.setPositiveButton(R.string.wait, (dialog,id) -> dialog.cancel());
        builder.setNegativeButton(R.string.dialog_i_donot_want, (dialog,which) -> {
            // Clearing the WelcomePrefs sponsor makes the auto-submit condition in onCreate false,
            // so it cannot fire on a later visit.
            new WelcomePrefs(this).setSponsor("");
            startActivity(new Intent(UpdateSponsor.this, MainActivity.class));
            finish();
        });
        builder.show();
    }
    void submitSponsor() {
        // The processing text stays on screen if the response cannot be parsed, because that path
        // only prints the stack trace.
        showMessage(getString(R.string.prompt_processing),false);
        // The session's private key goes in the query string, and the sponsor code goes in the
        // POST form body.
        String url = "https://api.example/ajax/updateSponsor.php?__nonce=NONCE_PLACEHOLDER&loginKey="+
                new LoginSession(this).getPrivateKey();
        final Map<String, String> stringParams = new HashMap<>();
        stringParams.put("sponsor",sponsorInput.getText().toString());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response-> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // getInt throws JSONException when "status" is missing or not numeric, and
                        // the catch below handles it.
                        int status = jsonResponse.getInt("status");
                        if (status == 200) {
                            userPrefs.setSponsor(sponsorInput.getText().toString());
                            showCongratulation();
                        } else {
                            showMessage(jsonResponse.getString("err"),true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error-> showMessage(UpdateSponsor.this.getString(R.string.error_server), true)) {
            @Override
            protected Map<String, String> getParams() {
                return stringParams;
            }
        };
        RequestManager.getInstance(this).addToRequestQueue(stringRequest);
    }
    /**
     * Slides the logo in from 1000 px to the right over 500 ms. At the same time it animates the
     * background gradient's bottom colour from GradientPrimaryDark to GradientPrimary over one
     * second, while the top stays dark.
     */
    public void startIntroAnimations(){
        ImageView logo = findViewById(R.id.logo);
        logo.setTranslationX(1000);

        ObjectAnimator valueAnimator = ObjectAnimator.ofFloat(logo, "translationX", 0);
        valueAnimator.setDuration(500);
        valueAnimator.start();

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),
                getResources().getColor(R.color.GradientPrimaryDark), getResources().getColor(R.color.GradientPrimary));
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                try {
                    // A new drawable is built on every frame: the top colour is fixed, and the
                    // bottom colour is the colour interpolated for this frame.
                    GradientDrawable  gradientDrawable = new GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[] { getResources().getColor(R.color.GradientPrimaryDark),(Integer) animator.getAnimatedValue()});
                    gradientDrawable.setCornerRadius(0f);backgroundLayout.setBackground(gradientDrawable);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure cancels the colour animation, so the same exception is not
                    // repeated on every remaining frame.
                    colorAnimation.cancel();
                }
            }

        });
        colorAnimation.setDuration(1000);
        colorAnimation.start();
    }
}

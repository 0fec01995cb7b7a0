/*
 * Decides which screen a user sees after launch. onCreate turns on the window progress indicator,
 * starts the advertising-id fetch and builds the referral prefs and LoginSession. onStart then
 * plays the credit animation and asks Firebase Dynamic Links for a pending link. A referral link
 * is stored and forwarded to LoginActivity; any other outcome, including no link or a failed
 * lookup, runs checkLogin with authCallback. Each destination starts its activity and finishes the
 * splash so it is not left on the back stack.
 */
package app.pelnetia.earn;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.PostbackAnalytics;
import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.WelcomePrefs;
import app.pelnetia.earn.inc.animation.DampedOscillationInterpolator;
import app.pelnetia.earn.inc.database.ActivityLogDatabase;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Collection;

public class SplashScreen extends AppCompatActivity {

    // Controllers & Helpers
    LoginSession authManager;
    /**
     * Receives the trackId and sponsor username parsed from an incoming deep link.
     */
    WelcomePrefs referralTracker;

    // UI Elements
    ProgressBar progressBar;
    LinearLayout creditView;
    /**
     * Root view that the error Snackbar attaches to.
     */
    View splashContainer;

    // Authentication callback handling various login scenarios
    LoginSession.LoginCallback authCallback = new LoginSession.LoginCallback(){
        // Reached from checkLogin. Every branch except onError starts another activity and
        // finishes this one, and a logged-out user goes to login.
        @Override
        public void onLoggedOut() {
            openLogin();
        }

        @Override
        public void onProfileIncomplete() {
            Intent intent =  new Intent(getApplicationContext(),app.pelnetia.earn.PhoneVerification.class);
            startActivity(intent);
            finish();
        }

        @Override
        public void onError(String msg) {
            showErrorDialog(msg);
        }

        @Override
        public void onFirstLaunch() {
            // Register the first time user with Firebase messaging
            FirebaseMessaging.getInstance().subscribeToTopic("FirstTimeUser");

            // Redirect to introduction screens
            Intent intent =  new Intent(getApplicationContext(),app.pelnetia.earn.WelcomeActivity.class);
            startActivity(intent);
            finish();
        }

        @Override
        public void onProfileComplete() {
            // Picks the next screen from locally stored profile data. An incomplete profile goes
            // to CompleteProfile. Otherwise, with the invite-friends flag set, today's
            // activity-log entries are counted. Without the flag the user goes straight to main.
            UserDataStore userdata = new UserDataStore(getApplicationContext());
            if(!userdata.getProfileCompleted()){
                openCompleteProfile();
            }else if(userdata.getInviteFriends()){ // show invite friends if nothing was logged today
                ActivityLogDatabase database = new ActivityLogDatabase(getApplicationContext());
                long loggedToday = database.countToday();
                // For example, a count of 0 opens InviteFriends, while a count of 3 means
                // something was already logged today and opens MainActivity.
                if(loggedToday==0){
                    openInviteFriends();
                }else{
                    openMain();
                }
            }else{
                openMain();
            }
        }
    };

    /**
     * Open the profile completion screen.
     */
    private void openCompleteProfile(){
        // Clears the window progress indicator switched on in onCreate before leaving.
        setProgressBarIndeterminateVisibility(false);
        startActivity(new Intent(this, app.pelnetia.earn.CompleteProfile.class));
        finish();
    }

    /**
     * Navigate to the main application screen.
     */
    private void openMain(){
        setProgressBarIndeterminateVisibility(false);
        startActivity(new Intent(this, app.pelnetia.earn.MainActivity.class));
        finish();
    }

    /**
     * Navigate to the friend invitation screen.
     */
    private void openInviteFriends(){
        setProgressBarIndeterminateVisibility(false);
        startActivity(new Intent(this, app.pelnetia.earn.profile.InviteFriends.class));
        finish();
    }

    /**
     * Display error dialog with retry options.
     */
    private void showErrorDialog(String msg){
        try{

            // Once the activity is finishing, both the dialog and the snackbar are skipped; any
            // other failure while showing them is caught and only logged.
            if(!isFinishing()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                // The dialog can't be dismissed, so the user must pick sign-in or retry.
                alert.setCancelable(false);
                alert.setTitle("Error");
                alert.setMessage(msg);
                alert.setPositiveButton(R.string.action_sign_in_short, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openLogin();
                    }
                });
                alert.setNegativeButton(R.string.action_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Retry reruns the same login check with the same callback, so a second
                        // failure shows this dialog again.
                        authManager.checkLogin(authCallback);
                    }
                });
                alert.show();

                // The same message also appears in an error-coloured snackbar behind the dialog.
                Snackbar snackbar = Snackbar.make(splashContainer, msg, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.colorError));
                snackbar.show();
            }

        }catch (Exception exc){
            exc.printStackTrace();
        }


    }

    /**
     * Navigate to the login screen.
     */
    private void openLogin(){
        setProgressBarIndeterminateVisibility(false);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView adds the content. The
        // indeterminate indicator then stays on until one of the open methods clears it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarIndeterminateVisibility(true);
        setContentView(R.layout.activity_splash_screen);

        //Fetch advertising id as early as possible ---------
        PostbackAnalytics.fetchAdvertisingId(this);
        //--- End ---//

        // Initialize components
        referralTracker = new WelcomePrefs(getApplicationContext());
        authManager = new LoginSession(this);

        // Link UI elements
        splashContainer = findViewById(R.id.splash_container);
        progressBar = findViewById(R.id.progressBar);

        creditView = findViewById(R.id.credit);

        // Starts the determinate progress bar from empty.
        progressBar.setProgress(0);

    }

    /**
     * Slide the credit view in after a short delay.
     */
    private void playCreditAnimation(){
        // Hidden first so the credit view does not show in place before its slide starts.
        creditView.setVisibility(View.GONE);
        Animation bounce = AnimationUtils.loadAnimation(this,R.anim.bounce);
        double decay=.1;
        double frequency = 20;
        DampedOscillationInterpolator interpolator = new DampedOscillationInterpolator(decay, frequency);
        bounce.setInterpolator(interpolator);
        bounce.setDuration(500);

        // Slides from 500 pixels below its laid-out position up to it over 500 ms; fill-after
        // holds it at the end position once done.
        TranslateAnimation slideUp = new TranslateAnimation(0, 0, 500, 0);
        slideUp.setDuration(500);
        slideUp.setFillAfter(true);

        // Runs 600 ms later on the calling thread's looper, which for onStart is the main thread,
        // so the view can be touched directly.
        new Handler().postDelayed(()->{

            creditView.setVisibility(View.VISIBLE);
            creditView.startAnimation(slideUp);
        },600);

    }

    @Override
    protected void onStart() {
        super.onStart();
        //Dynamic links

        playCreditAnimation();

        // onStart runs on every start, including a return to this activity, so the link lookup and
        // the login check can happen more than once per instance. The activity-scoped listeners
        // are dropped when the activity stops.
        Task<PendingDynamicLinkData> pendingDynamicLinkDataTask = FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent());
        pendingDynamicLinkDataTask.addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
            @Override
            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {

                Uri deepLink = null;
                // A null result means no pending link, and the login check then runs normally.
                if (pendingDynamicLinkData != null) {
                    deepLink = pendingDynamicLinkData.getLink();
                }


                if (deepLink != null) {
                    handleDeepLink(deepLink);
                }else{
                    authManager.checkLogin(authCallback);
                }
            }
        });

        pendingDynamicLinkDataTask.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                // A failed link lookup does not stop startup; it falls back to the normal login
                // check.
                authManager.checkLogin(authCallback);
            }
        });
    }

    /**
     * Process deep link parameters and redirect accordingly.
     */
    private void handleDeepLink(Uri deepLink){
        // Records any trackId whatever the link's path, then branches on the referral prefix; only
        // referral links skip the login check here.
        if(deepLink==null) return;
        Collection<String> queries = deepLink.getQueryParameterNames();

        if(queries.contains("trackId")){
            referralTracker.setTrackId(deepLink.getQueryParameter("trackId"));
        }

        String uripath = deepLink.toString();
        if(uripath.startsWith("https://rewards.example/refer/")){
            String username = deepLink.getLastPathSegment();
            // An empty or missing last segment leaves any stored sponsor unchanged.
            if(!TextUtils.isEmpty(username))
                referralTracker.setSponsor(username);

            // Login receives the original link as ACTION_VIEW data.
            Intent intent =  new Intent(this,app.pelnetia.earn.LoginActivity.class);

            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(deepLink);

            startActivity(intent);
            finish();
        }else{
            // Links that are not referral links still go through the usual login routing.
            authManager.checkLogin(authCallback);
        }

    }
}

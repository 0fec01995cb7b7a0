/*
 * Hosts the login, registration and password-reset fragments in one container, swapping between
 * them and reacting to their callbacks. On start it shows login, then asks Firebase for a dynamic
 * link that records an install and an optional trackId. It also reads the launching intent, where
 * a referral link or an "open" extra switches to registration. After login, the fragments report
 * the dashboard URL, and openUrl sends the user to phone verification, profile completion, invite
 * friends or the main screen, depending on stored user data.
 */
package app.pelnetia.earn;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Explode;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.pelnetia.earn.inc.PostbackAnalytics;
import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.WelcomePrefs;
import app.pelnetia.earn.inc.database.ActivityLogDatabase;
import app.pelnetia.earn.profile.InviteFriends;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.messaging.FirebaseMessaging;

public class LoginActivity extends AppCompatActivity implements LoginFragment.LoginListener,
        RegisterFragment.RegisterFragmentListener,
        ResetPasswordFragment.ResetPasswordListener {

    /**
     * Resources needed
     */
    WelcomePrefs referralTracker;

    /**
     * All three fragments are created in onCreate; loginFragment is rebuilt after registration so
     * it carries the new credentials.
     */
    LoginFragment loginFragment;
    RegisterFragment registerFragment;
    ResetPasswordFragment passwordFragment;

    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;

    private FirebaseAnalytics analytics;
    /**
     * Tracks install event from a dynamic link
     */
    private void trackInstall(Uri url) {
        // A null link returns early. trackId is saved only when the query has it, and the install
        // event is sent for every non-null link.
        if(url == null){return;}
        if(url.getQueryParameterNames().contains("trackId")){
            referralTracker.setTrackId(url.getQueryParameter("trackId"));
        }
        PostbackAnalytics.getInstance(this).trackEvent("install");
    }

    /**
     * Navigates to complete profile page
     */
    private void openCompleteProfile() {
        setProgressBarIndeterminateVisibility(false);
        Intent intent = new Intent(this, CompleteProfile.class);
        startActivity(intent);
        finish();
    }
    /**
     * Navigates to InviteFriends page
     */
    private void openInviteFriends() {
        setProgressBarIndeterminateVisibility(false);
        Intent intent = new Intent(this, InviteFriends.class);
        startActivity(intent);
        finish();
    }
    /**
     * Navigates to dashboard page
     */
    private void openHome() {
        setProgressBarIndeterminateVisibility(false);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    void showLoginFragment() {
        showFragment(loginFragment);
    }

    void showRegisterFragment() {
        showFragment(registerFragment);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content transitions must be requested before super.onCreate and setContentView add any
        // content.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // set an exit transition
            getWindow().setExitTransition(new Explode());
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        // Set up the login form.
        referralTracker = new WelcomePrefs(getApplicationContext());

        loginFragment = LoginFragment.newInstance(null, null);

        registerFragment = RegisterFragment.newInstance();

        passwordFragment = ResetPasswordFragment.newInstance();

        analytics = FirebaseAnalytics.getInstance(this);

        // Login goes into the container first, so handleIntent can replace it with registration
        // when a link asks for that.
        showLoginFragment();

        // Resolves asynchronously, and the listeners are bound to this activity. A link found
        // later only records tracking data and never changes the fragment shown.
        Task<PendingDynamicLinkData> dynamicLinkTask = FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent());
        dynamicLinkTask
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }
                        if(deepLink != null){
                            trackInstall(deepLink);
                        }

                    }
                });
        dynamicLinkTask
                .addOnFailureListener(this, new OnFailureListener() {

                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                    }
                });
        // Runs right away, before the dynamic link result arrives, so a referral link switches to
        // registration without waiting for Firebase.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs when the activity is relaunched with a new intent, so such links get the same
        // handling as at launch.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String appLinkAction = intent.getAction();
        Uri appLinkData = intent.getData();
        String open = intent.getStringExtra("open");
        // Accepts the view action or the custom "internal" action with a data URI. In that case
        // the "open" extra is ignored even when the URI is not a referral link.
        if ((Intent.ACTION_VIEW.equals(appLinkAction) || "internal".equals(appLinkAction)) && appLinkData != null) {
            String appLinkUrl = appLinkData.toString();
            if(appLinkUrl.startsWith("https://rewards.example/refer/")) {
                String sponsorUsername = appLinkData.getLastPathSegment();
                if(appLinkData.getQueryParameterNames().contains("trackId")){
                    referralTracker.setTrackId(appLinkData.getQueryParameter("trackId"));
                }
                if(!TextUtils.isEmpty(sponsorUsername)) {
                    referralTracker.setSponsor(sponsorUsername);
                }
                Bundle bundle = new Bundle();
                bundle.putString("sponsor", sponsorUsername);
                // The sponsor also reaches the register fragment as the "sponsor" argument, even
                // when it is empty.
                registerFragment.setArguments(bundle);
                showRegisterFragment();
            }
        } else if("register".equals(open)) {
            showRegisterFragment();
        }
    }
    /**
     * replace removes whatever fragment is in R.id.fragment. Nothing is added to the back stack,
     * so Back leaves the activity rather than returning to the previous form.
     */
    void showFragment(Fragment fragment) {
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.fragment, fragment);

        fragmentTransaction.commit();
    }

    @Override
    public void onRegistered(String email, String password) {
        Bundle bundle = new Bundle();
        bundle.putString("email",email);
        analytics.logEvent("signup", bundle);
        loginFragment = LoginFragment.newInstance(email, password);
        showLoginFragment();
    }

    @Override
    public void openUrl(Uri uri) {
        String url = uri.toString();
        switch (url) {
            case "https://rewards.example/dashboard/":
                // Moves push messaging from the "FirstTimeUser" topic to "Registered", then logs
                // the login with the stored username.
                FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
                firebaseMessaging.unsubscribeFromTopic("FirstTimeUser");
                firebaseMessaging.subscribeToTopic("Registered");
                UserDataStore dataStore = new UserDataStore(getApplicationContext());
                Bundle bundle = new Bundle();
                bundle.putString("userId",dataStore.getUsername());
                analytics.logEvent("login", bundle);
                // Routing order: a missing phone goes to verification, then an incomplete profile
                // goes to CompleteProfile, then the invite flag is checked, and everything else
                // goes home. Every branch finishes this activity.
                if(TextUtils.isEmpty(dataStore.getPhone())) {
                    Intent intent = new Intent(this, PhoneVerification.class);
                    startActivity(intent);
                    finish();
                } else if(!dataStore.getProfileCompleted()){
                    openCompleteProfile();
                }else if(dataStore.getInviteFriends()) {
                    ActivityLogDatabase activityLogDatabase = new ActivityLogDatabase(getApplicationContext());
                    long count = activityLogDatabase.countToday();
                    // When the invite flag is set, invite friends is shown only on a day with no
                    // logged activity (a count of 0); otherwise the user goes home.
                    if(count == 0){
                        openInviteFriends();
                    } else {
                        openHome();
                    }

                } else{
                    openHome();
                }
                break;
            case "https://rewards.example/register.php":
                showRegisterFragment();
                break;
            case "https://rewards.example/login.php?action=password":
                showFragment(passwordFragment);
                break;
            // Both hosts' login pages lead back to the login form.
            case "https://rewards.example/login.php":
            case "https://service.example/login.php":
                showLoginFragment();
                break;
        }
    }

    @Override
    public void onProfileIncomplete() {
        Intent intent = new Intent(this, PhoneVerification.class);
        startActivity(intent);
        finish();
    }
}

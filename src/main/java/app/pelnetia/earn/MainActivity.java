/*
 * Hosts the logged-in main screen. Users who are not logged in go to LoginActivity, and users with
 * no stored sponsor but a pending one go to UpdateSponsor; everyone else gets a toolbar, a side
 * drawer and a bottom bar that swap fragments into R.id.fragment_frame. Drawer items, the bottom
 * bar and callbacks from the hosted fragments all pass through onRedeemRequested and
 * showFragmentWithBackStack, so one replace transaction decides what is on screen. A balance
 * request refreshes the ticker, rebroadcasts coins and hearts locally, and on its first reply
 * triggers the one-time tap-target tour. It also registers the push token, a connectivity
 * receiver, an interstitial ad and an immediate Play Core update check.
 */
package app.pelnetia.earn;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.pelnetia.earn.bonus.ActiveZoneFragment;
import app.pelnetia.earn.bonus.DayAdapter;
import app.pelnetia.earn.fragments.EarnCoinFragment;
import app.pelnetia.earn.fragments.InvoiceListFragment;
import app.pelnetia.earn.registry.InvoiceRegistry;
import app.pelnetia.earn.gamezone.GameZoneFragment;
import app.pelnetia.earn.gamezone.QuizFragment;
import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.NetworkStateChecker;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.WelcomePrefs;
import app.pelnetia.earn.inc.database.ActivityLogDatabase;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.applovin.sdk.AppLovinSdk;
import com.crashlytics.android.Crashlytics;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.robinhood.ticker.TickerUtils;
import com.robinhood.ticker.TickerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the hosted fragments' listener interfaces, so their earn, redeem, invoice, day and
 * wallet requests come back here and use the same navigation code as the drawer and bottom bar.
 */
public class MainActivity extends AppCompatActivity implements QuizFragment.OnCoinEarnListener,
        GameZoneFragment.GameZoneListener, InvoiceListFragment.InvoiceClickListener, ActiveZoneFragment.ActiveZoneClickListener, app.pelnetia.earn.fragments.WalletFragment.WalletListener {

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    /**
     * Drawer selections close the drawer and mostly just select a bottom bar item, so
     * bottomItemListener does the actual fragment swap; the tab on profileFragment or teamFragment
     * is chosen after that swap is requested. The refer item is unchecked again because it opens a
     * separate activity rather than a screen in this one. Returning true keeps the selection
     * highlighted for every id, including ids with no case.
     */
    private NavigationView.OnNavigationItemSelectedListener drawerItemListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
            menuItem.setChecked(true);
            drawerLayout.closeDrawers();
            switch(menuItem.getItemId()) {
                case R.id.action_menu_bank:
                    bottomNavigation.setSelectedItemId(R.id.navigation_profile);
                    profileFragment.selectTab(2);
                    break;
                case R.id.action_menu_paytm:
                    bottomNavigation.setSelectedItemId(R.id.navigation_profile);
                    profileFragment.selectTab(1);
                    break;
                case R.id.action_menu_profile:
                    bottomNavigation.setSelectedItemId(R.id.navigation_profile);
                    profileFragment.selectTab(0);
                    break;
                case R.id.action_menu_refer_and_earn:
                    menuItem.setChecked(false);
                    Intent intent = new Intent(getApplicationContext(), ReferActivity.class);
                    startActivity(intent);
                    break;
                case R.id.navigation_free_coins:
                    onRedeemRequested("earn_coin");
                    break;
                case R.id.navigation_premium_ads:
                    openPremiumTask();
                    break;
                case R.id.navigation_wallet:
                    bottomNavigation.setSelectedItemId(R.id.navigation_wallet);
                    break;
                case R.id.navigation_quiz:
                    onRedeemRequested("quiz");
                    break;
                case R.id.navigation_support:
                    openSupport();
                    break;
                // openTeam replaces the frame with teamFragment, and selectTab then picks tab 0, 1
                // or 2 for my team, direct team and sponsor.
                case R.id.navigation_my_team:
                    openTeam();
                    teamFragment.selectTab(0);
                    break;
                case R.id.navigation_direct_team:
                    openTeam();
                    teamFragment.selectTab(1);
                    break;
                case R.id.navigation_my_sponsor:
                    openTeam();
                    teamFragment.selectTab(2);
                    break;

            }
            return true;
        }
    };
    private BottomNavigationView bottomNavigation;
    private TeamTabsFragment teamFragment;
    private GameZoneFragment gamezoneFragment;
    private ProfileTabsFragment profileFragment;
    private VideoAcademyFragment videoAcademyFragment;

    /**
     * Reassigned on every showFragmentWithBackStack call; each transaction is committed right away
     * and never reused.
     */
    FragmentManager fragmentManager;
    WalletFragment walletFragment;
    FragmentTransaction fragmentTransaction;

    private TickerView walletBalanceView;
    /**
     * False until the first balance response arrives; showTutorial sets it to true, so the tour is
     * considered at most once per activity instance.
     */
    private boolean balanceLoaded;

    /**
     * Does the fragment swap for the three bottom tabs; returning false for any other id leaves
     * the bottom bar selection unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener bottomItemListener = (MenuItem item) -> {
        switch(item.getItemId()) {
            case R.id.navigation_profile:
                openProfile();
                return true;
            case R.id.navigation_gamezone:
                openGamezone();
                return true;
            case R.id.navigation_wallet:
                openWallet();
                return true;
            default:
                return false;
        }
    };

    private WelcomePrefs tutorialState;

    private FirebaseAnalytics analytics;

    private EarnCoinFragment earnCoinFragment;

    private NetworkStateChecker networkReceiver;

    private InterstitialAd interstitialAd;
    private AppUpdateManager appUpdateManager;

    private LoginSession session;
    private UserDataStore userData;


    /**
     * Fetches the Firebase instance ID asynchronously and, on success, hands its token to
     * AppUtils.registerPushToken. The listener is tied to this activity, so it is removed when the
     * activity stops. The catch covers only exceptions thrown while the request is set up, not a
     * failed task.
     */
    private void sendFcmToken() {
        try {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    String token = instanceIdResult.getToken();
                    AppUtils.registerPushToken(getApplicationContext(), token);
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openProfile() {
        showFragment(profileFragment);
    }

    /**
     * Unlike the other screens, the game zone replace is not recorded on the back stack, so Back
     * cannot undo it.
     */
    private void openGamezone() {
        showFragmentWithBackStack(gamezoneFragment, false);
    }

    private void openTeam() {
        showFragment(teamFragment);
    }

    private void openSupport() {
        Intent intent = new Intent(this, SupportActivity.class);
        startActivity(intent);
    }

    /**
     * The zoom transition applies to every finish of this activity, including the early exits to
     * the login and sponsor screens in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.transition.zoom_enter, R.transition.zoom_exit);
    }

    void openWallet() {
        showFragment(walletFragment);
    }

    /**
     * Routes results by request code: 2 goes to gamezoneFragment and 100 to videoAcademyFragment.
     * Any other code, including 3 used by the in-app update flow, only reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                gamezoneFragment.onActivityResult(requestCode, resultCode, data);
                break;
            case 100:
                videoAcademyFragment.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        balanceLoaded = false;

        tutorialState = new WelcomePrefs(this);
        AppLovinSdk.initializeSdk(this);
        session = new LoginSession(this);

        analytics = FirebaseAnalytics.getInstance(this);
        userData = new UserDataStore(this);

        // The login and sponsor checks run before any view, receiver or ad is set up. An early
        // finish therefore leaves networkReceiver null, and onDestroy skips unregistering it.
        if (!session.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // A sponsor pending in tutorialState while userData has none sends the user to
        // UpdateSponsor first. If both are empty, or userData already has one, the main screen
        // continues.
        if (TextUtils.isEmpty(userData.getSponsor()) && !TextUtils.isEmpty(tutorialState.getSponsor())) {
            startActivity(new Intent(this, UpdateSponsor.class));
            finish();
            return;
        }

        // The session's private key is passed to every fragment factory and appended as loginKey
        // to the request URLs.
        String loginKey = session.getPrivateKey();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar appBar = getSupportActionBar();

        // The home button shows the menu icon; onOptionsItemSelected turns its android.R.id.home
        // click into opening the drawer.
        appBar.setDisplayHomeAsUpEnabled(true);
        appBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        appBar.setDisplayShowTitleEnabled(false);


        networkReceiver = new NetworkStateChecker();
        // Registered here and unregistered in onDestroy, so it hears connectivity changes for the
        // activity's whole life, not only while it is visible.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


        sendFcmToken();

        MobileAds.initialize(this, getString(R.string.admob_app_id));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.wallet_interstitial));
        // The interstitial starts loading here so that showInterstitialAd can usually show it on
        // the first wallet tap.
        loadInterstitialAd();


        drawerLayout = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        actionBarDrawerToggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.colorPrimary));
        // syncState draws the toggle icon for the current drawer state, after its colour has been
        // set to colorPrimary.
        actionBarDrawerToggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(drawerItemListener);

        bottomNavigation = findViewById(R.id.main_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(bottomItemListener);

        teamFragment = TeamTabsFragment.newInstance(loginKey);
        walletFragment = WalletFragment.newInstance(loginKey);
        profileFragment = ProfileTabsFragment.newInstance(loginKey);

        walletBalanceView = findViewById(R.id.WalletTotalBalance);
        walletBalanceView.setCharacterLists(TickerUtils.provideNumberList());
        // onCreate already runs on the UI thread, so runOnUiThread runs this at once.
        // checkAppUpdate also creates appUpdateManager, which onResume relies on, so it has to run
        // before the first onResume.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshBalance();
                checkAppUpdate();
            }
        });

        // A tap on the balance selects the wallet in both navigation views and re-requests the
        // balance. It then either shows the loaded interstitial or starts loading one for the next
        // tap.
        walletBalanceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigationView.setCheckedItem(R.id.navigation_wallet);
                bottomNavigation.setSelectedItemId(R.id.navigation_wallet);
                refreshBalance();
                showInterstitialAd();
            }
        });

        gamezoneFragment = GameZoneFragment.newInstance(loginKey);
        videoAcademyFragment = VideoAcademyFragment.newInstance(loginKey);
        earnCoinFragment = EarnCoinFragment.newInstance(loginKey);

        // Selecting the game zone fires bottomItemListener, which makes the first fragment commit.
        // This must stay after every fragment is created, because the listeners use those fields.
        bottomNavigation.setSelectedItemId(R.id.navigation_gamezone);
        // A launch intent whose "goto" extra is "premiumTask" goes on to the premium task tab of
        // the game zone; a missing extra simply compares unequal.
        if ("premiumTask".equals(getIntent().getStringExtra("goto"))) {
            openPremiumTask();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_top_navigation, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // networkReceiver is null when onCreate returned early, and the guard keeps onDestroy from
        // unregistering a receiver that was never registered.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_share_referral_link:
                Intent referIntent = new Intent(getApplicationContext(), ReferActivity.class);
                startActivity(referIntent);
                break;
            case R.id.action_support:
                openSupport();
                break;
            case R.id.action_video_academy:
                openVideoAcademy();
                break;
            case android.R.id.home:
                drawerLayout.openDrawer(androidx.core.view.GravityCompat.START);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The balance is requested again on every resume, as well as in onStart and onCreate, so
        // returning from another screen shows a fresh value.
        refreshBalance();

        // Only an update that is already in progress is resumed here, as the immediate update
        // that checkAppUpdate starts. New updates are offered from checkAppUpdate.
        appUpdateManager
                .getAppUpdateInfo()
                .addOnSuccessListener(appUpdateInfo -> {
                    // The resumed flow uses the same IMMEDIATE type and request code 3 as the one
                    // started in checkAppUpdate.
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        try {
                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 3);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshBalance();
        // The popup check runs on each onStart, so the dialog can come back every time the
        // activity becomes visible while nothing has been logged today.
        showActiveZonePopup();
    }

    @Override
    public void onRedeemRequested(String type) {
        int eventType = -1;

        switch (type) {
            case "activeZone":
                eventType = 4;
                break;
            case "earn_coin":
                eventType = 5;
                break;
            case "gamezone":
                eventType = 2;
                break;
            case "premiumTask":
                eventType = 3;
                break;
            case "quiz":
                eventType = 1;
                break;
            case "redeem":
                eventType = 0;
                break;
        }

        switch (eventType) {
            case 0:
                requestInvoice();
                break;
            case 1:
                bottomNavigation.setSelectedItemId(R.id.navigation_gamezone);
                gamezoneFragment.selectTab(1);
                break;
            case 2:
                bottomNavigation.setSelectedItemId(R.id.navigation_gamezone);
                break;
            // premiumTask (3) and activeZone (4) lead to the same place: tab 0 of the game zone.
            case 3:
            case 4:
                bottomNavigation.setSelectedItemId(R.id.navigation_gamezone);
                gamezoneFragment.selectTab(0);
                break;
            case 5:
                // Only earn_coin replaces the frame directly with earnCoinFragment, bypassing the
                // bottom bar, so the bottom selection stays where it was.
                showFragment(earnCoinFragment);
                break;
        }
    }

    @Override
    public void onEarnRequested(String type) {
        onRedeemRequested(type);
    }

    @Override
    public void onInvoiceClick(InvoiceRegistry.Invoice entry) {
        // The entry's url is used as the URI to view.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(entry.url)));
    }

    @Override
    public void onDayClick(DayAdapter.DayInfo day) {

    }

    /**
     * Counts today's rows in ActivityLogDatabase. Only when there are none does it show a dialog
     * whose Ok button logs a share_image event tagged with the username and campaign, then opens
     * the premium task tab. A new dialog is built on each call.
     */
    public void showActiveZonePopup() {
        ActivityLogDatabase logDatabase = new ActivityLogDatabase(this);
        long todayCount = logDatabase.countToday();
        if (todayCount == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.title_active_zone));
            builder.setMessage(getString(R.string.prompt_dialog_active_zone));
            builder.setPositiveButton("Ok", (DialogInterface dialogInterface, int i) -> {
                    Bundle params = new Bundle();
                    params.putString("user", userData.getUsername());
                    params.putString("campaign", "active_zone_popup_click");
                    analytics.logEvent("share_image", params);
                    openPremiumTask();
                    dialogInterface.dismiss();
                });
            Dialog dialog = builder.create();
            // getWindow is read after create and before show, so the custom window animation is
            // already set when the dialog appears.
            dialog.getWindow().getAttributes().windowAnimations = R.style.CustomDialogAnimation;
            dialog.show();
        }
    }

    /**
     * Creates the AppUpdateManager that onResume also uses and asks Play Core for update info.
     * Only when an update is available and the immediate type is allowed does it start the
     * full-screen update flow under request code 3. A failed info request or send exception leaves
     * the app running as is.
     */
    void checkAppUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager
                .getAppUpdateInfo()
                .addOnSuccessListener(appUpdateInfo -> {
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

                        try {
                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 3);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Shows "..." while waiting and posts field=balance with the login key in the query string. A
     * reply with status 200 sets the ticker to data.balance and sends a local "balanceUpdate"
     * broadcast, with data.coins as "coins" and data.lifes as "hearts". Any other status, a JSON
     * error or a network error leaves "..." on screen; network errors are only reported to
     * Crashlytics.
     */
    public void refreshBalance() {
        walletBalanceView.setText("...");
        String requestUrl = "https://app.example/ajax/user.php?__nonce=NONCE_PLACEHOLDER&loginKey=" +
                session.getPrivateKey();
        // Returned from getParams, so Volley form-encodes these pairs as the POST body.
        final Map postParams = new HashMap();
        postParams.put("field", "balance");
        StringRequest balanceRequest = new StringRequest(Request.Method.POST, requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // The tour check runs on the first response, whatever its status or content,
                // before any parsing; showTutorial sets balanceLoaded, so later refreshes skip it.
                if (!balanceLoaded) {
                    showTutorial();
                }

                try {
                    JSONObject resObj = new JSONObject(response);
                    int statusCode = resObj.getInt("status");
                    if (statusCode == 200) {
                        JSONObject dataObj = resObj.getJSONObject("data");

                        walletBalanceView.setText(dataObj.getString("balance"));

                        Intent updateIntent = new Intent("balanceUpdate");
                        updateIntent.putExtra("coins", dataObj.getString("coins"));
                        updateIntent.putExtra("hearts", dataObj.getString("lifes"));
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Crashlytics.logException(error);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                return postParams;
            }

        };

        // RequestManager supplies the shared queue. The request runs off the main thread and its
        // listeners are called back on it.
        RequestManager.getInstance(getApplicationContext()).addToRequestQueue(balanceRequest);
    }

    /**
     * The premium task goes through onRedeemRequested, so it ends on tab 0 of the game zone, the
     * same as activeZone.
     */
    void openPremiumTask() {
        onRedeemRequested("premiumTask");
    }

    void openVideoAcademy() {
        showFragment(videoAcademyFragment);
    }

    void loadInterstitialAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows a processing toast and sends a GET to the invoice endpoint with the login key. Any
     * successful reply, whatever its content, shows a notification hint, and errors are ignored.
     */
    public void requestInvoice() {
        String message = getString(R.string.prompt_processing);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        String requestUrl = "https://app.example/cron/invoice.php?__nonce=NONCE_PLACEHOLDER&loginKey=" +
                session.getPrivateKey();
        StringRequest invoiceRequest = new StringRequest(Request.Method.GET, requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Toast.makeText(getApplicationContext(), "Check your Notification!", Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        RequestManager.getInstance(getApplicationContext()).addToRequestQueue(invoiceRequest);
    }

    /**
     * Marks the first balance response as handled. Unless tutorialState says the main tour was
     * already seen, it builds up to five tap targets in this order: balance ticker, video academy,
     * referral, support and game zone tab. Finishing or cancelling records the tour as seen, and
     * only finishing notifies gamezoneFragment.
     */
    public void showTutorial() {

        balanceLoaded = true;
        final boolean isTutorialFinished = tutorialState.isMainActivityOpened();

        if (isTutorialFinished)
            return ;

        View targetView;
        String targetText = null;
        String targetTitle = null;
        ArrayList<TapTarget> tutorialList = new ArrayList<TapTarget>();

        // One tap target per step of the intro tour
        for (int i = 0; i < 5; i++) {

            // Reset on each pass so that a step whose view lookup fails cannot reuse the previous
            // step's view; the switch always overwrites the title and text, since cases 0 to 4 are
            // all covered.
            targetView = null;

            switch (i) {
                case 1:
                    targetView = toolbar.findViewById(R.id.action_video_academy);
                    targetTitle = getString(R.string.title_video_academy);
                    targetText  = getString(R.string.video_academy_description);
                    break;
                case 2:
                    targetView = toolbar.findViewById(R.id.action_share_referral_link);
                    targetTitle = getString(R.string.slide_5_title);
                    targetText = getString(R.string.slide_5_desc);
                    break;
                case 3:
                    targetView = toolbar.findViewById(R.id.action_support);
                    targetTitle = "Need Help?";
                    targetText = "Click Here and ask your question to your uplines.";
                    break;
                case 4:
                    targetView = bottomNavigation.findViewById(R.id.navigation_gamezone);
                    targetTitle = "Play Games & Earn Money";
                    targetText = "Play Daily Games & Earn Paytm Cash";
                    break;
                case 0:
                    targetView = walletBalanceView;
                    targetTitle = "Your Income";
                    targetText = "Your Available Income will be shown here. You can click to refresh.";
                    break;
            }

            // A failure to build a target, such as for a view that was not found, is caught per
            // step. That step is dropped while the rest of the tour still runs.
            try {
                TapTarget target = TapTarget.forView(targetView, targetTitle, targetText);
                target.outerCircleColor(R.color.colorAccent);
                target.drawShadow(true);
                target.descriptionTextColor(R.color.colorWhite);

                tutorialList.add(target);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        TapTargetSequence sequence = new TapTargetSequence(this);
        sequence.targets(tutorialList);
        sequence.listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceStep(TapTarget target, boolean clicked) {

            }

            @Override
            public void onSequenceCanceled(TapTarget target) {
                tutorialState.setMainActivityOpened(true);
            }

            @Override
            public void onSequenceFinish() {
                tutorialState.setMainActivityOpened(true);
                gamezoneFragment.onTutorialFinished();
            }
        });
        // Tapping outside the outer circle counts as a cancel, and continueOnCancel then moves to
        // the next target instead of ending the tour.
        sequence.considerOuterCircleCanceled(true);
        sequence.continueOnCancel(true);
        sequence.start();
    }

    /**
     * If no ad is ready, nothing is shown this time and a new load starts for the next tap.
     */
    void showInterstitialAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        else {
            loadInterstitialAd();
        }
    }

    void showFragment(Fragment fragment) {
        showFragmentWithBackStack(fragment, true);
    }

    /**
     * Replaces whatever is in R.id.fragment_frame with the given fragment, and commit schedules
     * the change on the main thread. When hasBackStack is true the transaction is recorded without
     * a name, so Back reverses just this swap. hasBackStack must not be null because it is
     * unboxed.
     */
    void showFragmentWithBackStack(Fragment fragment, Boolean hasBackStack) {
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        if (hasBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.replace(R.id.fragment_frame, fragment);
        fragmentTransaction.commit();
    }
}

/*
 * Exercises MainActivity with a signed-in account on the backend that Host starts. It covers
 * balance loading and its broadcast, and navigation by bottom bar, drawer, toolbar and redeem
 * callbacks. It also covers redirects before the hub opens, the first-run tutorial, the daily
 * active-zone popup, invoices and resuming an in-app update. setUp starts a clean backend, sets
 * the animator duration scale to zero, adds and signs in a new account and marks the tutorial as
 * seen, so each test starts on the plain hub. Server replies are awaited with Host.await, and
 * fragment changes are settled with idle and executePendingTransactions.
 */
package app.pelnetia.earn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.gson.JsonObject;
import com.robinhood.ticker.TickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.WelcomePrefs;
import app.pelnetia.earn.inc.database.ActivityLogDatabase;
import app.pelnetia.earn.registry.InvoiceRegistry;
import backend.Accounts;
import backend.Backend;

/** MainActivity, the signed-in user's hub, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Backend backend;
    private Accounts.Account account;

    @Before
    public void setUp() throws Exception {
        backend = Host.start();
        // Animations off, as on a test device: the game zone's loading shimmer repeats forever.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ReflectionHelpers.ClassParameter.from(float.class, 0f));
        // nanoTime makes the e-mail unique for each test.
        account = backend.accounts.add("Main User", "main" + System.nanoTime() + "@mail.test", "secret1");
        Host.signIn(backend, account);
        // Marks the tutorial as already seen, so its overlays do not cover the hub in the other
        // tests.
        new WelcomePrefs(context).setMainActivityOpened(true);
    }

    private static MainActivity launch(Intent intent) {
        // Builds a new, fully resumed hub on each call; earlier instances are left as they are.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Fragment shown(MainActivity activity) {
        // Commits pending fragment transactions, so the frame holds the fragment the last
        // navigation asked for.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
    }

    /** The fragment on screen and, for the tabbed ones, its tab once the 100 ms selection ran. */
    private static String screen(MainActivity activity) {
        // 200 ms of device time covers the tab selection that the tabbed fragments post 100 ms
        // after they appear.
        idle(200);
        Fragment fragment = shown(activity);
        TabLayout tabs = fragment.getView() == null ? null : fragment.getView().findViewById(R.id.tablayout);
        // The game zone on its second tab gives "GameZoneFragment 1"; a fragment without a
        // tablayout gives only its simple name.
        return fragment.getClass().getSimpleName() + (tabs == null ? "" : " " + tabs.getSelectedTabPosition());
    }

    private static String started(MainActivity activity) {
        // Consumes the next started intent, so successive calls see successive starts; null once
        // none remain.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void theBalanceIsShownAndHandedOnAndATapRefreshesIt() throws Exception {
        // Today's visit credited first: the dashboard's active zone then adds no coins while the
        // balance is read.
        new ActivityLogDatabase(context).logActivity("view_active_zone");
        // The coins rise above the starting 100 once the server has credited the visit.
        Host.await(() -> account.coins > 100);
        // Set after the credit, so these are the values the hub reads.
        account.balance = 12.5;
        account.coins = 140;
        account.hearts = 2;
        Intent[] update = new Intent[1];
        // Keeps the balanceUpdate broadcast the hub sends once the balance arrives.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                update[0] = intent;
            }
        }, new IntentFilter("balanceUpdate"));

        MainActivity activity = launch(new Intent());
        TickerView ticker = activity.findViewById(R.id.WalletTotalBalance);
        // The balance is shown with two decimals, so 12.5 reads "12.50".
        Host.await(() -> "12.50".equals(ticker.getText()) && update[0] != null);
        // Coins and hearts travel in the broadcast as strings.
        assertEquals("140", update[0].getStringExtra("coins"));
        assertEquals("2", update[0].getStringExtra("hearts"));

        account.balance = 20;
        // A tap shows the placeholder at once, then re-reads the balance and selects the wallet
        // tab.
        ticker.performClick();
        assertEquals("...", ticker.getText());
        Host.await(() -> "20.00".equals(ticker.getText()));
        assertEquals(R.id.navigation_wallet, ((BottomNavigationView) activity.findViewById(R.id.main_navigation)).getSelectedItemId());
    }

    @Test
    public void aRefusedKeyLeavesThePlaceholder() throws Exception {
        // A key the server never issued, saved under the account's username.
        new LoginSession(context).saveLogin(account.username, "stale-key");
        MainActivity activity = launch(new Intent());
        TickerView ticker = activity.findViewById(R.id.WalletTotalBalance);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                throw new AssertionError("no update on a refusal");
            }
        }, new IntentFilter("balanceUpdate"));
        // The first reply of any kind marks the balance loaded.
        Host.await(() -> ReflectionHelpers.<Boolean>getField(activity, "balanceLoaded"));
        // A refusal counts as a reply but carries no balance, so the placeholder stays.
        assertEquals("...", ticker.getText());
    }

    @Test
    public void theBottomNavigationAndTheDrawerOpenTheirScreens() throws Exception {
        MainActivity activity = launch(new Intent());
        BottomNavigationView bottom = activity.findViewById(R.id.main_navigation);
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // The hub opens on the game zone's first tab.
        assertEquals("GameZoneFragment 0", screen(activity));

        bottom.findViewById(R.id.navigation_profile).performClick();
        assertEquals("ProfileTabsFragment 0", screen(activity));
        bottom.findViewById(R.id.navigation_wallet).performClick();
        assertEquals("WalletFragment 0", screen(activity));
        bottom.findViewById(R.id.navigation_gamezone).performClick();
        assertEquals("GameZoneFragment 0", screen(activity));

        // Drawer items paired by index with the screen and tab each must show; the bank item, for
        // example, opens the profile tabs on tab 2.
        int[] items = {R.id.action_menu_bank, R.id.action_menu_paytm, R.id.action_menu_profile,
                R.id.navigation_my_team, R.id.navigation_direct_team, R.id.navigation_my_sponsor,
                R.id.navigation_free_coins, R.id.navigation_quiz, R.id.navigation_premium_ads, R.id.navigation_wallet};
        String[] screens = {"ProfileTabsFragment 2", "ProfileTabsFragment 1", "ProfileTabsFragment 0",
                "TeamTabsFragment 0", "TeamTabsFragment 1", "TeamTabsFragment 2",
                "EarnCoinFragment", "GameZoneFragment 1", "GameZoneFragment 0", "WalletFragment 0"};
        for (int i = 0; i < items.length; i++) {
            drawer.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i], screen(activity));
        }

        // Refer and support start other activities instead of swapping the fragment.
        drawer.getMenu().performIdentifierAction(R.id.action_menu_refer_and_earn, 0);
        assertEquals(ReferActivity.class.getName(), started(activity));
        // The refer item is not left checked after it starts its activity.
        assertFalse(drawer.getMenu().findItem(R.id.action_menu_refer_and_earn).isChecked());
        drawer.getMenu().performIdentifierAction(R.id.navigation_support, 0);
        assertEquals(SupportActivity.class.getName(), started(activity));
    }

    @Test
    public void theToolbarMenuOpensReferSupportVideosAndTheDrawer() throws Exception {
        MainActivity activity = launch(new Intent());
        // clickMenuItem calls the options-item handler directly.
        shadowOf(activity).clickMenuItem(R.id.action_share_referral_link);
        assertEquals(ReferActivity.class.getName(), started(activity));
        shadowOf(activity).clickMenuItem(R.id.action_support);
        assertEquals(SupportActivity.class.getName(), started(activity));
        shadowOf(activity).clickMenuItem(R.id.action_video_academy);
        assertEquals("VideoAcademyFragment", screen(activity));
        // Home opens the navigation drawer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The drawer slides in as frames are drawn.
        Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // 30 frames drawn 20 ms apart, 600 ms in all, into an offscreen bitmap so the drawer's
        // slide advances.
        for (int i = 0; i < 30; i++) {
            idle(20);
            activity.getWindow().getDecorView().draw(new Canvas(frame));
        }
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void redeemRequestsRouteAsWrittenAndEditProfilesPremiumTaskRequestArrives() throws Exception {
        MainActivity activity = launch(new Intent());
        // Request types paired by index with the screen each leads to; "activeZone" and an unknown
        // type such as "nothing" end on the game zone's first tab.
        String[] types = {"earn_coin", "quiz", "premiumTask", "earn_coin", "activeZone", "earn_coin", "gamezone", "nothing"};
        String[] screens = {"EarnCoinFragment", "GameZoneFragment 1", "GameZoneFragment 0", "EarnCoinFragment",
                "GameZoneFragment 0", "EarnCoinFragment", "GameZoneFragment 0", "GameZoneFragment 0"};
        for (int i = 0; i < types.length; i++) {
            activity.onRedeemRequested(types[i]);
            // The type is the failure message, so a failing case names itself.
            assertEquals(types[i], screens[i], screen(activity));
        }
        // The earn callback with earn_coin reaches the same fragment.
        activity.onEarnRequested("earn_coin");
        assertEquals("EarnCoinFragment", screen(activity));

        // A new hub started with the goto extra set to premiumTask opens on the game zone's first
        // tab.
        MainActivity fromProfile = launch(new Intent(context, MainActivity.class).putExtra("goto", "premiumTask"));
        assertEquals("GameZoneFragment 0", screen(fromProfile));
    }

    @Test
    public void withNoSessionItOpensSignInAndStops() throws Exception {
        // Clearing this preferences file removes the login that setUp saved, as the redirect below
        // shows.
        context.getSharedPreferences("LOGIN_PREFERENCES", 0).edit().clear().commit();
        // A referrer is stored too, so the test also shows that a missing session wins over the
        // sponsor redirect.
        new WelcomePrefs(context).setSponsor("asha");
        // Only create runs, because the redirect and finish happen there.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();

        assertEquals(LoginActivity.class.getName(), started(activity));
        // Exactly one screen is started.
        assertNull(started(activity));
        assertTrue(activity.isFinishing());
        controller.destroy();
    }

    @Test
    public void aStoredReferrerWithNoSponsorOpensUpdateSponsor() throws Exception {
        // A referrer is stored locally but no sponsor is on the signed-in profile, so the hub
        // hands over to UpdateSponsor and finishes.
        new WelcomePrefs(context).setSponsor("asha");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        assertEquals(UpdateSponsor.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
        controller.destroy();

        // Once a sponsor is stored locally, the hub stays open and starts nothing.
        new UserDataStore(context).setSponsor("asha");
        MainActivity stays = launch(new Intent());
        assertNull(started(stays));
        assertFalse(stays.isFinishing());
    }

    private static int tapTargets(MainActivity activity) {
        // Counts the tutorial overlays attached directly to the window's decor view.
        int count = 0;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TapTargetView) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void theTutorialRunsOnceAndItsFlagIsKept() throws Exception {
        // With the flag unset, the tutorial runs on this launch.
        new WelcomePrefs(context).setMainActivityOpened(false);
        MainActivity activity = launch(new Intent());
        Host.await(() -> tapTargets(activity) > 0);
        // Taps the newest overlay, the last decor child, up to five times, with 1 s of device time
        // for the next target; the loop stops early once none remain.
        for (int step = 0; step < 5 && tapTargets(activity) > 0; step++) {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            decor.getChildAt(decor.getChildCount() - 1).performClick();
            idle(1000);
        }
        assertEquals(0, tapTargets(activity));
        assertTrue(new WelcomePrefs(context).isMainActivityOpened());

        MainActivity again = launch(new Intent());
        TickerView ticker = again.findViewById(R.id.WalletTotalBalance);
        // Waits for the second hub's balance, 0.00 for the new account, as a sign it has settled.
        Host.await(() -> "0.00".equals(ticker.getText()));
        idle(1000);
        // The flag kept by the first run stops the tutorial from showing again.
        assertEquals(0, tapTargets(again));
    }

    @Test
    public void theActiveZonePopupShowsWhileNothingIsLoggedToday() throws Exception {
        MainActivity activity = launch(new Intent());
        // With nothing logged today, the popup is the latest dialog right after launch.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
        assertEquals("GameZoneFragment 0", screen(activity));

        // Reset so the check below sees only dialogs from the next launch.
        ShadowDialog.reset();
        // Any activity logged today, here a quiz, prevents the popup.
        new ActivityLogDatabase(context).logActivity("quiz");
        launch(new Intent());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void redeemMakesAnInvoiceOfTheBalanceAndAnInvoiceRowOpensItsUrl() throws Exception {
        account.balance = 30;
        MainActivity activity = launch(new Intent());
        // Redeem first shows the processing toast, then the server's answer toast.
        activity.onRedeemRequested("redeem");
        assertEquals(context.getString(R.string.prompt_processing), ShadowToast.getTextOfLatestToast());
        Host.await(() -> "Check your Notification!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, account.invoices.size());
        JsonObject invoice = account.invoices.get(0);
        // The whole balance becomes the invoice amount with two decimals, 30 giving "30.00", and
        // the balance drops to 0.
        assertEquals("30.00", invoice.get("amount").getAsString());
        assertEquals(0, account.balance, 0);

        // Nothing left to redeem: the server makes no second invoice.
        ShadowToast.reset();
        // A second request with a zero balance gets the same toast but no new invoice.
        activity.requestInvoice();
        Host.await(() -> "Check your Notification!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, account.invoices.size());

        // Built from the server's fields in the constructor's order: id, amount, status, due date,
        // url.
        activity.onInvoiceClick(new InvoiceRegistry.Invoice(invoice.get("id").getAsString(), invoice.get("amount").getAsString(),
                invoice.get("status").getAsString(), invoice.get("dueDate").getAsString(), invoice.get("url").getAsString()));
        // An invoice row opens its url with ACTION_VIEW.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(invoice.get("url").getAsString(), view.getDataString());
    }

    @Test
    public void anImmediateUpdateInProgressResumesAsImmediate() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Two seconds of device time let the launch-time update check finish before the manager is
        // swapped.
        idle(2000);
        List<Integer> types = new ArrayList<>();
        // Records the type of each update flow started, then passes the call on to the testing
        // manager.
        FakeAppUpdateManager updates = new FakeAppUpdateManager(context) {
            @Override
            public boolean startUpdateFlowForResult(AppUpdateInfo info, int type, Activity activity, int requestCode) {
                types.add(type);
                return super.startUpdateFlowForResult(info, type, activity, requestCode);
            }
        };
        // checkAppUpdate's immediate update, accepted, is in progress when the user comes back.
        updates.setUpdateAvailable(2);
        // Type 1 is AppUpdateType.IMMEDIATE.
        updates.startUpdateFlowForResult(updates.getAppUpdateInfo().getResult(), 1, controller.get(), 3);
        updates.userAcceptsUpdate();
        // Replaces the activity's update manager through reflection, so the resume below queries
        // this one.
        ReflectionHelpers.setField(controller.get(), "appUpdateManager", updates);
        controller.pause().resume();
        idle(100);
        // The first entry is the start above; the second is the resume restarting the in-progress
        // update as immediate.
        assertEquals(List.of(1, 1), types);
    }

    @Test
    public void adsAndUpdateChecksFailQuietlyOffline() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Launch, a balance tap and a pause and resume each get 2 s of device time; the hub must
        // neither start another screen nor finish.
        idle(2000);
        activity.findViewById(R.id.WalletTotalBalance).performClick();
        controller.pause().resume();
        idle(2000);
        assertNull(started(activity));
        assertFalse(activity.isFinishing());
        // Takes the activity all the way through destroy, so its teardown runs as well.
        controller.pause().stop().destroy();
    }
}

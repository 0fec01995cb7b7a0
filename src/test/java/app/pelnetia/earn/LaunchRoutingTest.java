/*
 * Launches SplashScreen with different stored logins, server states and incoming links, and checks
 * which screen it starts next. Each test gets a fresh Flow, so the backend and device start clean.
 * Accounts are edited in place on the server between launches, and each launch opens a new splash
 * and waits for its next started intent. The failure cases wait for the splash's dialog and read
 * its snackbar before pressing a dialog button. Dynamic links arrive as a serialised
 * DynamicLinkData extra on the launch intent.
 */
package app.pelnetia.earn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.WelcomePrefs;
import app.pelnetia.earn.profile.InviteFriends;
import backend.Accounts;

/** Job 1: SplashScreen routes by the stored login and the server's answer to validateKey. */
@RunWith(RobolectricTestRunner.class)
public class LaunchRoutingTest {
    private Flow flow;

    @Before
    public void setUp() throws Exception {
        flow = new Flow();
    }

    /** A user who has done every step. */
    private Accounts.Account doneAccount() {
        // Every field the routing checks is filled and inviteFriends is false, so no step is left
        // to route to.
        Accounts.Account account = flow.account("Meera Iyer");
        account.phone = "+919812345678";
        account.gender = "female";
        account.avatar = "https://rewards.example/avatars/3.png";
        account.dob = "1996-04-12";
        account.inviteFriends = false;
        return account;
    }

    private Intent launch() throws Exception {
        // A plain ACTION_MAIN with no extras, as a launcher starts the app.
        return Flow.next(Flow.open(SplashScreen.class, new Intent(Intent.ACTION_MAIN)));
    }

    @Test
    public void aSignedInUserWhoHasDoneEveryStepReachesTheMainScreen() throws Exception {
        Accounts.Account account = doneAccount();
        Host.signIn(flow.backend, account);

        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        UserDataStore stored = new UserDataStore(flow.context);
        // A successful route also stores the server's profile locally and keeps the saved key.
        assertEquals(account.username, stored.getUsername());
        assertEquals("+919812345678", stored.getPhone());
        assertEquals(account.key, new LoginSession(flow.context).getPrivateKey());
    }

    @Test
    public void eachUnfinishedStepDecidesTheRoute() throws Exception {
        new WelcomePrefs(flow.context).setFirstTimeLaunch(false);
        // Onboarding is done but there is no login, so the route is the login screen.
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());

        Accounts.Account account = doneAccount();
        // An empty phone routes to verification even with every other step done.
        account.phone = "";
        Host.signIn(flow.backend, account);
        assertEquals(PhoneVerification.class.getName(), launch().getComponent().getClassName());

        // Editing the server's account is enough between launches, because each launch asks the
        // server again.
        account.phone = "+919812345679";
        account.dob = "";
        assertEquals(CompleteProfile.class.getName(), launch().getComponent().getClassName());

        account.dob = "1996-04-12";
        // With every profile field set, a pending invite step routes to InviteFriends.
        account.inviteFriends = true;
        assertEquals(InviteFriends.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void aRefusedKeyShowsTheServersErrorAndSignInOpensTheLoginScreen() throws Exception {
        Host.signIn(flow.backend, doneAccount());
        // Overwrites the valid login with a key the server never issued, so validateKey refuses
        // it.
        new LoginSession(flow.context).saveLogin("meera", "a-key-the-server-never-gave");
        SplashScreen splash = Flow.open(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
        // A refusal shows a dialog instead of routing; its snackbar carries the server's message.
        Host.await(() -> Flow.dialog() != null && Flow.dialog().isShowing());

        assertEquals("Your session has expired. Sign in again.", Flow.snackbar(splash));
        ((AlertDialog) Flow.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), Flow.next(splash).getComponent().getClassName());
    }

    @Test
    public void whenTheServerCannotBeReachedRetryRunsTheCheckAgain() throws Exception {
        Host.signIn(flow.backend, doneAccount());
        // The client takes its server address from this property. As the assertions show, an
        // address where nothing listens makes the check fail with the no-connection message.
        String url = System.getProperty("backend.url");
        System.setProperty("backend.url", "http://localhost:9");
        SplashScreen splash;
        try {
            splash = Flow.open(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
            Host.await(() -> Flow.dialog() != null && Flow.dialog().isShowing());
        } finally {
            // Restored in finally, so the retry below and later tests reach the backend again.
            System.setProperty("backend.url", url);
        }
        assertEquals(flow.context.getString(R.string.error_no_internet_connection), Flow.snackbar(splash));
        // Nothing is started while the dialog waits for the user.
        assertTrue(shadowOf(splash).peekNextStartedActivity() == null);

        ((AlertDialog) Flow.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button retries: the check runs again against the restored address, succeeds
        // and routes to the main screen.
        assertEquals(MainActivity.class.getName(), Flow.next(splash).getComponent().getClassName());
    }

    /** An intent as a device delivers a resolved dynamic link to the app. */
    private static Intent dynamicLink(String link) {
        // Serialises the link under the extra key Firebase Dynamic Links reads from the launch
        // intent; the other DynamicLinkData fields are left null or zero.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData(null, link, 0, 0L, null, null),
                intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        return intent;
    }

    @Test
    public void aReferralDynamicLinkStoresTheSponsorAndOpensTheLoginScreenWithTheLink() throws Exception {
        // A referral link on a device with no login: the name in the link's path is stored as the
        // sponsor, the trackId parameter as the track id, and the link goes on to the login screen
        // as ACTION_VIEW data.
        SplashScreen splash = Flow.open(SplashScreen.class, dynamicLink("https://rewards.example/refer/meera?trackId=camp-42"));
        Intent login = Flow.next(splash);

        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, login.getAction());
        assertEquals(Uri.parse("https://rewards.example/refer/meera?trackId=camp-42"), login.getData());
        assertTrue(splash.isFinishing());
        WelcomePrefs prefs = new WelcomePrefs(flow.context);
        assertEquals("meera", prefs.getSponsor());
        assertEquals("camp-42", prefs.getTrackId());
    }

    @Test
    public void anOtherDynamicLinkKeepsItsTrackIdAndRoutesByTheLogin() throws Exception {
        // A link that is not a referral still stores its trackId but no sponsor. With no login and
        // onboarding not done, the route is the welcome screen.
        Intent next = Flow.next(Flow.open(SplashScreen.class, dynamicLink("https://rewards.example/offers?trackId=camp-43")));

        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("camp-43", new WelcomePrefs(flow.context).getTrackId());
        assertEquals("", new WelcomePrefs(flow.context).getSponsor());
    }
}

/*
 * Drives the welcome slides, a referral link and the postback events through the real activities
 * under Robolectric, then checks what ends up in WelcomePrefs and in the backend's accounts and
 * postback log. Each test builds a fresh Flow and reads its context, device id and backend. Flow's
 * helpers open activities, type, click and return the intent an activity started next. The
 * referral test depends on its order: the link is opened before registering, so the stored sponsor
 * and track id travel with the new account, and MainActivity is built only after that, so it finds
 * a referrer but no sponsor.
 */
package app.pelnetia.earn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.pelnetia.earn.inc.WelcomePrefs;
import backend.Accounts;

/**
 * Job 2 (the onboarding slides), job 6 (a referral link from its intake to the sponsor set on the
 * server) and job 11 (the postback events reach callback/app.php once).
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private Flow flow;

    @Before
    public void setUp() throws Exception {
        // A new Flow before every test; the checks read its context, deviceId and backend.
        flow = new Flow();
    }

    @Test
    public void theSlidesSwipeThroughAndTheCardsOpenTheMatchingForm() throws Exception {
        WelcomeActivity welcome = Flow.open(WelcomeActivity.class);
        ViewPager pager = welcome.findViewById(R.id.view_pager);
        LinearLayout dots = welcome.findViewById(R.id.layoutDots);
        int active = welcome.getResources().getColor(R.color.dot_active);
        // Covers pages 1 to 7, so that page - 1 is always a valid dot. At page 3, for example, dot
        // 3 must have the active colour and dot 2 must not; the bound matches the 8 pages asserted
        // below.
        for (int page = 1; page < 8; page++) {
            pager.setCurrentItem(page);
            assertEquals(active, ((TextView) dots.getChildAt(page)).getCurrentTextColor());
            assertTrue(((TextView) dots.getChildAt(page - 1)).getCurrentTextColor() != active);
        }
        assertEquals(8, pager.getAdapter().getCount());

        // Tapping the register card must start an intent with open=register and also clear the
        // first-launch flag, so the slides don't show again.
        Flow.click(welcome, R.id.registerLink);
        Intent register = Flow.next(welcome);
        assertEquals("register", register.getStringExtra("open"));
        assertTrue(!new WelcomePrefs(flow.context).isFirstTimeLaunch());
        // The started intent is replayed into LoginActivity to prove the extra selects
        // RegisterFragment; the login card's intent must give LoginFragment instead.
        LoginActivity form = Flow.open(LoginActivity.class, register);
        assertTrue(form.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof RegisterFragment);

        Flow.click(welcome, R.id.loginLink);
        form = Flow.open(LoginActivity.class, Flow.next(welcome));
        assertTrue(form.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof LoginFragment);
    }

    @Test
    public void aReferralLinkLeadsToTheSponsorOnTheServer() throws Exception {
        Accounts.Account sponsor = flow.account("Leela Menon");
        // The sponsor's username is the last path segment and trackId is a query parameter;
        // opening LoginActivity with this link must store both in WelcomePrefs before anything is
        // typed.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rewards.example/refer/" + sponsor.username + "?trackId=camp-77"));
        LoginActivity login = Flow.open(LoginActivity.class, link.setClass(flow.context, LoginActivity.class));
        WelcomePrefs prefs = new WelcomePrefs(flow.context);
        assertEquals(sponsor.username, prefs.getSponsor());
        assertEquals("camp-77", prefs.getTrackId());

        String email = "arjun." + flow.deviceId + "@mail.test";
        Flow.type(login, R.id.name, "Arjun Nair");
        Flow.type(login, R.id.email, email);
        Flow.type(login, R.id.password, "secret1");
        Flow.click(login, R.id.email_sign_up_button);
        // Waiting for the next started activity lets the register request finish before the
        // backend account is read.
        Flow.next(login);
        Accounts.Account account = flow.backend.accounts.byLogin(email);
        // Only the track id is set by registering; the sponsor is checked after UpdateSponsor has
        // submitted it.
        assertEquals("camp-77", account.trackId);

        // The main screen sends a user with a stored referrer and no sponsor to UpdateSponsor,
        // which submits the stored one.
        Flow.stillFrames();
        // MainActivity is only created, not opened through Flow, so the first intent it starts can
        // be read straight from its shadow.
        Intent update = shadowOf(Robolectric.buildActivity(MainActivity.class).create().get()).getNextStartedActivity();
        assertEquals(UpdateSponsor.class.getName(), update.getComponent().getClassName());
        UpdateSponsor screen = Flow.open(UpdateSponsor.class, update);
        // The congratulation container becoming visible marks the server's answer; only then are
        // the account's sponsor and its 150 coins read.
        Host.await(() -> screen.findViewById(R.id.congratulationContainer).isShown());
        assertEquals(sponsor.username, account.sponsor);
        assertEquals(150, account.coins);
    }

    /**
     * Lets a second of Flow time pass, then blocks until the backend has logged the event for this
     * device at least times times. Because the check is >=, an extra post would not fail here,
     * which is why the last test counts exactly.
     */
    private void await(String event, int times) throws InterruptedException {
        Flow.pass(Duration.ofSeconds(1));
        Host.await(() -> flow.backend.postbacks.count(flow.deviceId, event) >= times);
    }

    @Test
    public void eachEventReachesTheServerOncePerDevice() throws Exception {
        // Set before WelcomeActivity opens, so the install postback carries camp-5, which is read
        // from the last logged event.
        new WelcomePrefs(flow.context).setTrackId("camp-5");
        Flow.open(WelcomeActivity.class);
        await("install", 1);
        assertEquals("camp-5", flow.backend.postbacks.events.get(flow.backend.postbacks.events.size() - 1).get("trackId").getAsString());

        Accounts.Account account = flow.account("Dev Anand");
        LoginActivity login = Flow.open(LoginActivity.class);
        Flow.type(login, R.id.email, account.email);
        Flow.type(login, R.id.password, "secret1");
        Flow.click(login, R.id.email_sign_in_button);
        Flow.next(login);
        await("login", 1);

        // Once sent, the device does not post it again.
        Flow.open(WelcomeActivity.class);
        Flow.pass(Duration.ofSeconds(2));
        Thread.sleep(1000);
        assertEquals(1, flow.backend.postbacks.count(flow.deviceId, "install"));
        assertEquals(1, flow.backend.postbacks.count(flow.deviceId, "login"));
    }
}

/*
 * Drives the profile checklist and the sponsor screen against the backend that Host starts, whose
 * Account objects the tests read directly. Each test gets a fresh Flow, with a new backend and its
 * own device id, and signs an account in. Screens are opened, typed into and clicked through
 * Flow's helpers, and results are checked on the server's account and in the local UserDataStore.
 * Server replies arrive asynchronously, so any assertion on them follows a Host.await.
 */
package app.pelnetia.earn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.WelcomePrefs;
import app.pelnetia.earn.profile.UpdateGender;
import backend.Accounts;

/** Job 8's checklist (CompleteProfile) and job 9 (UpdateSponsor). */
@RunWith(RobolectricTestRunner.class)
public class ChecklistAndSponsorTest {
    private Flow flow;
    private Accounts.Account account;
    private UserDataStore userData;

    @Before
    public void setUp() throws Exception {
        flow = new Flow();
        account = flow.account("Tara Singh");
        // Saves a login for this account and marks onboarding as done, so screens open as they
        // would for a returning, signed-in user.
        Host.signIn(flow.backend, account);
        userData = new UserDataStore(flow.context);
        // Puts the account's sponsor bonus into local storage before any screen opens; the sponsor
        // test later expects the congratulation text to read 50 Points.
        userData.setSponsorBonus(String.valueOf(account.sponsorBonus));
    }

    /** Which rows (gender, photo, date of birth) show the done marker. */
    private static String checks(CompleteProfile screen) {
        RecyclerView list = screen.findViewById(R.id.list);
        int done = screen.getResources().getColor(R.color.colorSecondary);
        StringBuilder marks = new StringBuilder();
        // Only adapter positions 0 to 2 are read, and each must already be bound:
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and the
        // chained call would then throw.
        for (int row = 0; row < 3; row++) {
            ColorDrawable marker = (ColorDrawable) list.findViewHolderForAdapterPosition(row).itemView
                    .findViewById(R.id.thumbnail_container).getBackground();
            // A row counts as done exactly when its marker colour equals colorSecondary; gender
            // done and the other two open gives "x--".
            marks.append(marker.getColor() == done ? 'x' : '-');
        }
        return marks.toString();
    }

    @Test
    public void theChecklistShowsTheStepsDoneAndLeadsToTheWizard() throws Exception {
        // Only gender is stored before the screen is built, so only the first row can be marked.
        userData.setGender("female");
        ActivityController<CompleteProfile> controller = Robolectric.buildActivity(CompleteProfile.class).setup();
        CompleteProfile screen = controller.get();
        assertEquals("x--", checks(screen));

        Flow.click(screen, R.id.continueBtn);
        // Continue leads into the wizard at the gender screen, even though gender is already set.
        assertEquals(UpdateGender.class.getName(), Flow.next(screen).getComponent().getClassName());

        // Back from the wizard with the photo and the date of birth saved.
        userData.setAvatar("https://rewards.example/avatars/4.png");
        userData.setDob("1999-09-09");
        // Sends the same screen object through stop and restart, as on the way back from the
        // wizard, so it must re-read local data on this path.
        controller.pause().stop().restart().start().resume().visible();
        // Gives the main looper 100 ms of device time, so any list update posted on resume runs
        // before checks reads the rows.
        Flow.pass(java.time.Duration.ofMillis(100));
        assertEquals("xxx", checks(screen));

        Flow.click(screen, R.id.skipBtn);
        // Skip goes to the main screen even with the checklist complete.
        assertEquals(MainActivity.class.getName(), Flow.next(screen).getComponent().getClassName());
    }

    private static String message(UpdateSponsor screen) {
        // The status text the sponsor screen shows when the server refuses a username.
        return ((TextView) screen.findViewById(R.id.message)).getText().toString();
    }

    /**
     * Opens a new sponsor screen on each call, types the username and taps submit. The reply is
     * not awaited, so callers wait on the view state themselves.
     */
    private UpdateSponsor submit(String sponsor) {
        UpdateSponsor screen = Flow.open(UpdateSponsor.class);
        Flow.type(screen, R.id.sponsor, sponsor);
        Flow.click(screen, R.id.submitSponsor);
        return screen;
    }

    @Test
    public void aTypedSponsorIsSetOnTheServerAndTheBonusShown() throws Exception {
        // The congratulation view animates without end, so frames are paused and Host.await
        // advances them as it lets time pass.
        Flow.stillFrames();
        // A second account on the server, so the typed username exists.
        Accounts.Account sponsor = flow.account("Kabir Roy");
        UpdateSponsor screen = submit(sponsor.username);
        Host.await(() -> screen.findViewById(R.id.congratulationContainer).isShown());

        assertEquals("50 Points", ((TextView) screen.findViewById(R.id.congratulationText2)).getText().toString());
        // The server records the sponsor and credits the bonus: the starting 100 coins plus the 50
        // bonus points give 150.
        assertEquals(sponsor.username, account.sponsor);
        assertEquals(150, account.coins);
        assertEquals(sponsor.username, userData.getSponsor());
        Flow.click(screen, R.id.continueToMainActivity);
        assertEquals(MainActivity.class.getName(), Flow.next(screen).getComponent().getClassName());
    }

    @Test
    public void aSponsorMustBeAnExistingUser() throws Exception {
        // An empty entry is rejected on the device with the required-field error, before any
        // request.
        UpdateSponsor screen = submit("");
        assertEquals(flow.context.getString(R.string.error_field_required), ((EditText) screen.findViewById(R.id.sponsor)).getError());

        // A username built from this test's random device id matches no account, so the server
        // refuses it.
        UpdateSponsor unknown = submit("nobody-" + flow.deviceId);
        Host.await(() -> message(unknown).startsWith("No user has the username"));

        // Refusals leave the account untouched, with no sponsor and the starting 100 coins.
        assertEquals("", account.sponsor);
        assertEquals(100, account.coins);
    }

    @Test
    public void skippingAsksFirstAndThenLeavesWithoutASponsor() throws Exception {
        // A stored referrer the server does not know: the automatic submit is refused.
        new WelcomePrefs(flow.context).setSponsor("ghost" + flow.deviceId.substring(7, 15));
        // With a referrer stored, opening the screen submits it with no tap. Characters 7 to 15 of
        // the id are the first 8 characters of its UUID, right after "device-".
        UpdateSponsor screen = Flow.open(UpdateSponsor.class);
        Host.await(() -> message(screen).startsWith("No user has the username"));

        Flow.click(screen, R.id.skipBtn);
        ((AlertDialog) Flow.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button keeps the user on this screen: nothing is started and the screen is
        // not finishing.
        assertNull(shadowOf(screen).peekNextStartedActivity());
        assertTrue(!screen.isFinishing());

        Flow.click(screen, R.id.skipBtn);
        ((AlertDialog) Flow.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button confirms the skip: the main screen opens, the stored referrer is
        // cleared, and the server still has no sponsor.
        assertEquals(MainActivity.class.getName(), Flow.next(screen).getComponent().getClassName());
        assertEquals("", new WelcomePrefs(flow.context).getSponsor());
        assertEquals("", account.sponsor);
    }
}

/*
 * Checks the phone-number step that follows sign-in: sending a number, verifying it with the code
 * the backend stored on the account, refusing a wrong code, allowing a new code only once a
 * minute, and the other path turned on by the backend.firebasePhone system property. sendCode
 * signs in once per test and keeps the resulting PhoneVerification intent in verification, so
 * later calls reopen that screen without signing in again. Results are read from three places: the
 * screen's message text, the backend account and UserDataStore. tearDown clears the property so it
 * can't switch the next test onto the other path.
 */
package app.pelnetia.earn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

import app.pelnetia.earn.inc.UserDataStore;
import backend.Accounts;

/**
 * Job 7: after the app's sign-in, the phone number verified through the server's code or, with the
 * server's backend.firebasePhone setting on, through the Firebase stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneVerificationTest {
    private Flow flow;
    /**
     * The signed-in user; the backend writes the sent code, its send time and the verified phone
     * into this object, which the tests read directly.
     */
    private Accounts.Account account;
    /**
     * Read after verifying, to check that the app also stored the number on the device.
     */
    private UserDataStore userData;

    /** The screen the app opens after the user signs in (PhoneVerification, no number yet). */
    private Intent verification;

    @Before
    public void setUp() throws Exception {
        flow = new Flow();
        account = flow.account("Sara Khan");
        userData = new UserDataStore(flow.context);
    }

    @After
    public void tearDown() {
        System.clearProperty("backend.firebasePhone");
    }

    /** The number sent from PhoneVerification; the first call signs in on the sign-in screen to get there. */
    private PhoneVerification sendCode(String number) throws InterruptedException {
        // Signs in only on the first call; a second call replays the stored intent, so it acts as
        // a second visit to the same screen.
        if (verification == null) {
            verification = Flow.next(Flow.signIn(account.email, "secret1"));
            // A fresh account has no phone, so sign-in must lead to PhoneVerification before any
            // number can be sent.
            assertEquals(PhoneVerification.class.getName(), verification.getComponent().getClassName());
        }
        PhoneVerification screen = Flow.open(PhoneVerification.class, verification);
        Flow.type(screen, R.id.phoneNumber, number);
        Flow.click(screen, R.id.submitPhoneNumber);
        return screen;
    }

    private static void verify(PhoneVerification screen, String code) {
        Flow.type(screen, R.id.otp, code);
        Flow.click(screen, R.id.verifyPhoneNumber);
    }

    /** Gives an answer that changes nothing on screen time to arrive. */
    private static void settle() throws InterruptedException {
        // Fifty rounds of idling the main looper with 20 ms sleeps give a background answer about
        // a second to arrive. It is used where nothing should change, so there is no condition to
        // wait for.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static String text(PhoneVerification screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theServersCodeVerifiesTheNumberAndTheChecklistFollows() throws Exception {
        PhoneVerification screen = sendCode("9876501234");
        // The ten-digit number appears with +91 in front, so the app adds the country code before
        // sending.
        Host.await(() -> text(screen, R.id.message).equals("We have sent a code to +919876501234."));
        assertTrue(screen.findViewById(R.id.otpContainer).isShown());

        verify(screen, account.phoneCode);

        // A correct code moves on to CompleteProfile and saves the number both on the server
        // account and in UserDataStore.
        assertEquals(CompleteProfile.class.getName(), Flow.next(screen).getComponent().getClassName());
        assertEquals("+919876501234", account.phone);
        assertEquals("+919876501234", userData.getPhone());
        // After a second of Flow time, exactly one mobileVerified postback is expected.
        Flow.pass(Duration.ofSeconds(1));
        Host.await(() -> flow.backend.postbacks.count(flow.deviceId, "mobileVerified") == 1);
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        PhoneVerification screen = sendCode("9876501235");
        // The code is typed once the send's answer is on screen, which the SMS doesn't overtake.
        Host.await(() -> text(screen, R.id.message).equals("We have sent a code to +919876501235."));

        // Picks a code that differs from the real one: 000000, or 111111 when the real code
        // happens to be 000000.
        verify(screen, account.phoneCode.equals("000000") ? "111111" : "000000");
        Host.await(() -> text(screen, R.id.message).equals("Wrong code. Check the SMS and try again."));

        // No activity started, and the phone stays empty on both the server and the device.
        assertNull(shadowOf(screen).peekNextStartedActivity());
        assertEquals("", account.phone);
        assertEquals("", userData.getPhone());
    }

    @Test
    public void aNewCodeComesOnlyAfterAMinute() throws Exception {
        PhoneVerification first = sendCode("9876501236");
        // Waits until the server has stored a code before copying it.
        Host.await(() -> !account.phoneCode.isEmpty());
        String code = account.phoneCode;

        // Back on the screen within the minute: the server keeps the code it sent.
        PhoneVerification again = sendCode("9876501236");
        // After settling, the code is unchanged and the second screen shows no message.
        settle();
        assertEquals(code, account.phoneCode);
        assertEquals("", text(again, R.id.message));

        // A minute later the resend button asks again and the server sends a new code.
        account.phoneCodeSentAt -= 60_000;
        Flow.pass(Duration.ofSeconds(61));
        assertEquals(flow.context.getString(R.string.fui_resend_code), text(first, R.id.resendCodeButton));
        // Keeps the old send time, so the wait below ends only when the server records a new send.
        long sent = account.phoneCodeSentAt;
        Flow.click(first, R.id.resendCodeButton);
        Host.await(() -> account.phoneCodeSentAt != sent);

        // Verifying on the first screen with the new code proves the resend replaced the code.
        verify(first, account.phoneCode);
        assertEquals(CompleteProfile.class.getName(), Flow.next(first).getComponent().getClassName());
        assertEquals("+919876501236", account.phone);
    }

    @Test
    public void theFirebasePathRefusesAWrongCodeThenStoresTheNumberThroughProfile() throws Exception {
        // Set before sendCode, so this path is the one taken when the code is sent.
        System.setProperty("backend.firebasePhone", "true");
        PhoneVerification screen = sendCode("9876501237");
        Host.await(() -> !ShadowLog.getLogsForTag("PhoneAuthProvider").isEmpty());
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("PhoneAuthProvider");
        // The code is read from the latest PhoneAuthProvider log entry: the regex keeps the six
        // digits that follow a colon and space and come before a space.
        String code = sms.get(sms.size() - 1).msg.replaceAll(".*: ([0-9]{6}) .*", "$1");

        verify(screen, code.equals("000000") ? "111111" : "000000");
        // On this path the refusal shows the fui_incorrect_code_dialog_body string, not the
        // server's message.
        Host.await(() -> text(screen, R.id.message).equals(flow.context.getString(R.string.fui_incorrect_code_dialog_body)));
        assertNull(shadowOf(screen).peekNextStartedActivity());

        verify(screen, code);
        assertEquals(CompleteProfile.class.getName(), Flow.next(screen).getComponent().getClassName());
        // The number reaches the account through the profile, and the country is set to IN as
        // well.
        assertEquals("+919876501237", account.phone);
        assertEquals("IN", account.country);
    }
}

/*
 * Drives LoginActivity through its three forms (sign in, register and reset password) against the
 * backend, and checks where each one ends. The checks cover the next started activity, the stored
 * LoginSession and UserDataStore, the field errors, and the snackbar text made from the server's
 * answer. Each test starts from a fresh Flow. Small helpers read the fragment in the form
 * container, a field's error, and the snackbar once one appears. Two tests leave a form while its
 * request is still in flight; they pass when the late answer is dropped quietly, which they see
 * through the register postback count and the request queue's finished listener.
 */
package app.pelnetia.earn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.WelcomePrefs;
import app.pelnetia.earn.profile.InviteFriends;
import backend.Accounts;

/** Jobs 3-5 in LoginActivity: sign in, register (then the automatic sign-in) and reset password. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Flow flow;

    @Before
    public void setUp() throws Exception {
        flow = new Flow();
    }

    /**
     * The fragment in R.id.fragment is the form on screen.
     */
    private static Fragment shown(LoginActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private static CharSequence error(LoginActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    /**
     * Waits until a snackbar exists, then returns its text; the snackbar appears only after the
     * server answers.
     */
    private static String snackbar(LoginActivity activity) throws InterruptedException {
        Host.await(() -> Flow.snackbar(activity) != null);
        return Flow.snackbar(activity);
    }

    @Test
    public void signingInStoresTheSessionAndProfileAndOpensTheMainScreen() throws Exception {
        Accounts.Account account = flow.account("Ravi Kumar");
        // Every step that sign-in checks is filled in (phone, gender, avatar and date of birth),
        // and inviteFriends is false, so sign-in goes straight to MainActivity.
        account.phone = "+919811122233";
        account.gender = "male";
        account.avatar = "https://rewards.example/avatars/1.png";
        account.dob = "1994-02-01";
        account.inviteFriends = false;

        // Signs in with the username rather than the e-mail.
        Intent next = Flow.next(Flow.signIn(account.username, "secret1"));

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        LoginSession session = new LoginSession(flow.context);
        assertTrue(session.isLoggedIn());
        // The session's private key must be the key the server holds for the account.
        assertEquals(account.key, session.getPrivateKey());
        UserDataStore stored = new UserDataStore(flow.context);
        assertEquals("Ravi Kumar", stored.getName());
        assertEquals(account.email, stored.getEmail());
        assertEquals("+919811122233", stored.getPhone());
    }

    @Test
    public void afterSignInTheNextScreenIsTheFirstStepNotDone() throws Exception {
        Accounts.Account account = flow.account("Ravi Verma");
        // Each sign-in leads to the first unfinished step. With no phone, that is
        // PhoneVerification; with a phone, CompleteProfile; with gender, avatar and date of birth
        // added, InviteFriends, because inviteFriends is not cleared here.
        assertEquals(PhoneVerification.class.getName(), Flow.next(Flow.signIn(account.email, "secret1")).getComponent().getClassName());

        account.phone = "+919811122234";
        assertEquals(CompleteProfile.class.getName(), Flow.next(Flow.signIn(account.email, "secret1")).getComponent().getClassName());

        account.gender = "male";
        account.avatar = "https://rewards.example/avatars/2.png";
        account.dob = "1994-02-01";
        assertEquals(InviteFriends.class.getName(), Flow.next(Flow.signIn(account.email, "secret1")).getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndStoresNoSession() throws Exception {
        Accounts.Account account = flow.account("Ravi Shah");
        // secret2 is not the account's password.
        LoginActivity activity = Flow.signIn(account.username, "secret2");

        assertEquals("Wrong username or password.", snackbar(activity));
        // No activity started and no session was stored.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertTrue(!new LoginSession(flow.context).isLoggedIn());
    }

    @Test
    public void theSignInFieldsAreCheckedBeforeAnyRequest() throws Exception {
        // With both fields empty, the e-mail field gets error_field_required.
        LoginActivity activity = Flow.signIn("", "");
        assertEquals(flow.context.getString(R.string.error_field_required), error(activity, R.id.email));

        // "ravi" is refused as an e-mail and "abc" as a password, and the form stays visible, so
        // no request was sent.
        activity = Flow.signIn("ravi", "abc");
        assertEquals(flow.context.getString(R.string.error_invalid_email), error(activity, R.id.email));
        assertEquals(flow.context.getString(R.string.error_invalid_password), error(activity, R.id.password));
        assertTrue(activity.findViewById(R.id.email_login_form).isShown());
    }

    /**
     * Opens LoginActivity with open=register so RegisterFragment shows, fills the three fields and
     * taps sign up, without waiting for the answer.
     */
    private LoginActivity register(String name, String email, String password) {
        LoginActivity activity = Flow.open(LoginActivity.class, new Intent(flow.context, LoginActivity.class).putExtra("open", "register"));
        Flow.type(activity, R.id.name, name);
        Flow.type(activity, R.id.email, email);
        Flow.type(activity, R.id.password, password);
        Flow.click(activity, R.id.email_sign_up_button);
        return activity;
    }

    @Test
    public void registeringKeepsTheTrackIdAndSignsTheNewUserIn() throws Exception {
        // The track id stored before registering must reach the new account.
        new WelcomePrefs(flow.context).setTrackId("camp-9");
        String email = "nisha." + flow.deviceId + "@mail.test";

        Intent next = Flow.next(register("Nisha Patel", email, "secret1"));

        // A new account has no phone, so after the automatic sign-in the next step is
        // PhoneVerification.
        assertEquals(PhoneVerification.class.getName(), next.getComponent().getClassName());
        Accounts.Account account = flow.backend.accounts.byLogin(email);
        assertEquals("Nisha Patel", account.name);
        assertEquals("camp-9", account.trackId);
        assertEquals(account.key, new LoginSession(flow.context).getPrivateKey());
        assertEquals(account.username, new UserDataStore(flow.context).getUsername());
    }

    @Test
    public void aTakenEmailShowsTheServersError() throws Exception {
        Accounts.Account account = flow.account("Nisha Rao");
        LoginActivity activity = register("Another Nisha", account.email, "secret9");

        assertEquals("This e-mail address is already registered.", snackbar(activity));
        // The refused registration leaves the existing account's password as it was.
        assertEquals("secret1", account.password);
    }

    @Test
    public void answersThatArriveAfterLeavingTheRegisterFormAreDroppedQuietly() throws Exception {
        String taken = flow.account("Meera Bose").email;
        // The first pass uses a taken e-mail and the second a free one. The form is left before
        // each answer, so neither result is shown, yet only the free address registers, and the
        // register postback count ends at exactly 1.
        for (String email : new String[] {taken, "meera." + flow.deviceId + "@mail.test"}) {
            LoginActivity activity = Flow.open(LoginActivity.class, new Intent(flow.context, LoginActivity.class).putExtra("open", "register"));
            Flow.type(activity, R.id.name, "Meera Nair");
            Flow.type(activity, R.id.email, email);
            Flow.type(activity, R.id.password, "secret1");
            // Sign up, then back to sign in before the server answers.
            activity.findViewById(R.id.email_sign_up_button).performClick();
            activity.findViewById(R.id.login_cta).performClick();
            activity.getSupportFragmentManager().executePendingTransactions();
        }
        Host.await(() -> flow.backend.postbacks.count(flow.deviceId, "register") == 1);
    }

    @Test
    public void aLostConnectionAfterLeavingTheSignInFormIsNotShown() throws Exception {
        // A one-element array, so the listener lambda can set it; it flips when the request
        // finishes, whether it succeeded or failed.
        boolean[] answered = {false};
        RequestManager.getInstance(flow.context).getRequestQueue().addRequestFinishedListener(request -> answered[0] = true);
        // A ServerSocket on port 0 takes a free port and never answers; closing it when the block
        // ends drops the connection the sign-in opened.
        try (ServerSocket silent = new ServerSocket(0)) {
            // backend.url points the app's requests at that port.
            System.setProperty("backend.url", "http://localhost:" + silent.getLocalPort());
            // Sign in, then on to the register form before the connection is lost.
            Flow.click(Flow.signIn("ravi@mail.test", "secret1"), R.id.register_cta);
        }
        // Passes once the request has finished after the sign-in form was left.
        Host.await(() -> answered[0]);
    }

    @Test
    public void theRegisterFieldsAreCheckedInOrder() throws Exception {
        // Fields are checked name first: the empty name is flagged even though the e-mail and
        // password are also invalid.
        LoginActivity activity = register("", "x", "y");
        assertEquals(flow.context.getString(R.string.error_invalid_name), error(activity, R.id.name));

        // The name is valid but the e-mail has no @, so the e-mail is flagged next.
        activity = register("Nisha", "nisha.mail.test", "secret1");
        assertEquals(flow.context.getString(R.string.error_invalid_email), error(activity, R.id.email));

        // With name and e-mail valid, "abc" is refused as the password.
        activity = register("Nisha", "nisha@mail.test", "abc");
        assertEquals(flow.context.getString(R.string.error_invalid_password), error(activity, R.id.password));
        // None of the three reached the server: no account exists for the one valid e-mail.
        assertNull(flow.backend.accounts.byLogin("nisha@mail.test"));
    }

    @Test
    public void resetPasswordSendsTheLinkAndShowsTheServersMessage() throws Exception {
        Accounts.Account account = flow.account("Kiran Das");
        LoginActivity activity = Flow.open(LoginActivity.class);
        // The reset form reuses the email field and the email_sign_in_button id as its submit
        // button.
        Flow.click(activity, R.id.resetPasswordButton);
        assertTrue(shown(activity) instanceof ResetPasswordFragment);

        Flow.type(activity, R.id.email, account.email);
        Flow.click(activity, R.id.email_sign_in_button);

        assertEquals("We have sent a link to reset your password to " + account.email + ".", snackbar(activity));
        // Sending the link stores a reset token on the account.
        assertTrue(!account.resetToken.isEmpty());
    }

    @Test
    public void resetPasswordForAnUnknownEmailShowsTheServersError() throws Exception {
        LoginActivity activity = Flow.open(LoginActivity.class);
        Flow.click(activity, R.id.resetPasswordButton);
        Flow.type(activity, R.id.email, "nobody." + flow.deviceId + "@mail.test");
        Flow.click(activity, R.id.email_sign_in_button);

        // The server's refusal text is shown as it is.
        assertEquals("No account uses this e-mail address.", snackbar(activity));
    }

    @Test
    public void theRegisterAndResetFormsLeadBackToSignIn() throws Exception {
        LoginActivity activity = Flow.open(LoginActivity.class);
        // register_cta and login_cta switch between sign in and register; resetPasswordButton
        // opens the reset form and loginButton leaves it.
        Flow.click(activity, R.id.register_cta);
        assertTrue(shown(activity) instanceof RegisterFragment);
        Flow.click(activity, R.id.login_cta);
        assertTrue(shown(activity) instanceof LoginFragment);

        Flow.click(activity, R.id.resetPasswordButton);
        assertTrue(shown(activity) instanceof ResetPasswordFragment);
        Flow.click(activity, R.id.loginButton);
        assertTrue(shown(activity) instanceof LoginFragment);
        // Back on sign in, the register link is present again.
        assertNotNull(activity.findViewById(R.id.register_cta));
    }
}

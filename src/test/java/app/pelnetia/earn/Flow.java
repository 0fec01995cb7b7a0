/*
 * Test helpers that give each test a fresh backend and device identity and drive activities the
 * way a user would. Constructing a Flow calls Host.start, then sets a random ANDROID_ID and clears
 * PostbackAnalytics' shared instance, so nothing keyed on the device or held by that singleton
 * carries over from an earlier test. The static helpers build resumed activities through
 * Robolectric, set text and click views, and run due looper work after each click. They also read
 * back the next started intent, the latest dialog or the snackbar text for the tests to assert on.
 */
package app.pelnetia.earn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.UUID;

import app.pelnetia.earn.inc.PostbackAnalytics;
import backend.Accounts;
import backend.Backend;

/** The sign-in and onboarding tests' steps: a device of its own, accounts, screens followed as the app starts them. */
public final class Flow {
    final Backend backend;
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Random for each Flow; tests also build usernames from it that match no account.
     */
    final String deviceId = "device-" + UUID.randomUUID();

    Flow() throws Exception {
        backend = Host.start();
        // A device of its own, so the server's per-device records (postbacks) start empty.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        // Cleared so the next use does not pick up an instance left by an earlier test.
        PostbackAnalytics.instance = null;
    }

    /** An account on the server with a unique e-mail and the password "secret1". */
    Accounts.Account account(String name) {
        String local = name.toLowerCase().replace(' ', '.') + "." + UUID.randomUUID().toString().substring(0, 8);
        return backend.accounts.add(name, local + "@mail.test", "secret1");
    }

    /** The sign-in screen after the user typed LOGIN and PASSWORD and tapped sign in. */
    static LoginActivity signIn(String login, String password) {
        LoginActivity activity = open(LoginActivity.class);
        type(activity, R.id.email, login);
        type(activity, R.id.password, password);
        // The sign-in reply is not awaited; callers wait for the outcome they expect.
        click(activity, R.id.email_sign_in_button);
        return activity;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the activity returned is
        // already on screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Waits for the next screen ACTIVITY starts and returns its intent. */
    public static Intent next(Activity activity) throws InterruptedException {
        // Peeks first, so nothing is consumed until a start exists. getNextStartedActivity then
        // removes the intent, so a second call waits for a further start.
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click handler posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Lets time pass on the device (delayed posts, timers). */
    static void pass(Duration duration) {
        // Advances the main looper's clock by the duration and runs every task that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Frames only as time is passed: a screen with an endless animation (UpdateSponsor's confetti,
     * the main screen) would otherwise keep the looper busy forever. Wait then with {@link Host#await}.
     */
    static void stillFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** The text of the snackbar ACTIVITY shows, or null. */
    static String snackbar(Activity activity) {
        View text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Found by the Material snackbar text id; null while no snackbar is attached to this
        // activity's views.
        return text == null ? null : ((TextView) text).getText().toString();
    }

    static Dialog dialog() {
        // The most recently created dialog, whether or not it is still showing.
        return ShadowDialog.getLatestDialog();
    }
}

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
import java.util.function.BooleanSupplier;

import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.PostbackAnalytics;
import app.pelnetia.earn.inc.WelcomePrefs;
import backend.Accounts;
import backend.Backend;

/** The sign-in and onboarding tests' steps: a device of its own, accounts, screens followed as the app starts them. */
public final class Flow {
    final Backend backend;
    final Context context = RuntimeEnvironment.getApplication();
    final String deviceId = "device-" + UUID.randomUUID();

    Flow() throws Exception {
        backend = Host.start();
        // A device of its own, so the server's per-device records (postbacks) start empty.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        PostbackAnalytics.instance = null;
    }

    /** An account on the server with a unique e-mail and the password "secret1". */
    Accounts.Account account(String name) {
        String local = name.toLowerCase().replace(' ', '.') + "." + UUID.randomUUID().toString().substring(0, 8);
        return backend.accounts.add(name, local + "@mail.test", "secret1");
    }

    /** The device as after an earlier sign-in of ACCOUNT, past the onboarding slides. */
    void signedIn(Accounts.Account account) {
        new WelcomePrefs(context).setFirstTimeLaunch(false);
        new LoginSession(context).saveLogin(account.email, backend.accounts.newKey(account));
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Waits for the next screen ACTIVITY starts and returns its intent. */
    public static Intent next(Activity activity) throws InterruptedException {
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Lets time pass on the device (delayed posts, timers). */
    static void pass(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Frames only as time is passed: a screen with an endless animation (UpdateSponsor's confetti,
     * the main screen) would otherwise keep the looper busy forever. Wait then with {@link #await}.
     */
    static void stillFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** Like Host.await, but lets frame time pass, which a paused Choreographer needs for layout. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 500 && !met; i++) {
            pass(Duration.ofMillis(20));
            Thread.sleep(10);
            met = condition.getAsBoolean();
        }
        if (!met) {
            throw new AssertionError("timed out");
        }
    }

    /** The text of the snackbar ACTIVITY shows, or null. */
    static String snackbar(Activity activity) {
        View text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }
}

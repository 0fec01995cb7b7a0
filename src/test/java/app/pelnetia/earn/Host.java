/*
 * Resets the process-wide state a test inherits, starts the backend, puts a signed-in account on
 * the device, waits for asynchronous replies and searches view trees for text. start clears the
 * LocalBroadcastManager and snackbar singletons through reflection and stops the Volley queue held
 * by RequestManager. It then sets a device id, runs Firebase's init provider and starts the
 * Backend, so it must run before any screen is built. await is how tests wait for server replies:
 * it advances the looper clock in 20 ms steps with short real sleeps between them, because replies
 * arrive on Volley's own threads.
 */
package app.pelnetia.earn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.WelcomePrefs;
import backend.Accounts;
import backend.Backend;

/**
 * What a device does for the app before its first screen, an account signed in on it, a wait for
 * the server's answers and a look for text.
 */
public final class Host {

    /** The snackbar library's queue, a process-wide singleton that the library keeps to itself. */
    private static final Class<?> SNACKBARS = ReflectionHelpers.loadClass(
            Host.class.getClassLoader(), "com.google.android.material.snackbar.SnackbarManager");

    public static Backend start() throws Exception {
        // A new process: no local receivers, requests, image deliveries or snackbars are left from
        // an earlier test's screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(SNACKBARS, "snackbarManager", null);
        RequestManager requests = ReflectionHelpers.getStaticField(RequestManager.class, "instance");
        if (requests != null) {
            // The queue is stopped before the singleton is dropped, so its threads cannot deliver
            // a leftover reply into the next test.
            requests.getRequestQueue().stop();
            ReflectionHelpers.setStaticField(RequestManager.class, "instance", null);
        }
        Context context = RuntimeEnvironment.getApplication();
        // A fixed id; Flow's constructor then overwrites it with its own random one.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Runs Firebase's init provider, so Firebase is initialised before any screen uses it.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        return Backend.start();
    }

    /** The device as after an earlier sign-in of ACCOUNT, past the onboarding slides: LoginSession holds a new key. */
    public static void signIn(Backend backend, Accounts.Account account) {
        Context context = RuntimeEnvironment.getApplication();
        // Marks onboarding as done, so launch routing skips the welcome slides.
        new WelcomePrefs(context).setFirstTimeLaunch(false);
        // The key is issued by the server's accounts, so the server's validateKey accepts it.
        new LoginSession(context).saveLogin(account.email, backend.accounts.newKey(account));
    }

    /**
     * Runs what the main looper has due, then lets the device's clock run, a step at a time, until
     * the condition holds: Volley answers from its own threads, and a paused Choreographer draws
     * frames only as time passes. A snackbar waiting for the one on screen to slide out is held by
     * the snackbar library through a weak reference only, and a garbage collection in those steps
     * would drop it unseen; the wait holds it from one step to the next until its turn.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Work that is already due runs first, so a condition that already holds returns without
        // any waiting.
        shadowOf(Looper.getMainLooper()).idle();
        boolean met = condition.getAsBoolean();
        Object snackbars = ReflectionHelpers.callStaticMethod(SNACKBARS, "getInstance");
        Object waiting = null;
        // At most 750 steps, each of 20 ms device time plus a 10 ms real sleep: 15 s on the device
        // clock and at least 7.5 s of real time before it times out.
        for (int i = 0; i < 750 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Keeps the callback taken in the previous step reachable up to this point, across the
            // idle just done.
            Reference.reachabilityFence(waiting);
            Object next = ReflectionHelpers.getField(snackbars, "nextSnackbar");
            // Takes a strong hold on the queued snackbar's callback, or null when no snackbar is
            // waiting.
            waiting = next == null ? null : ((WeakReference<?>) ReflectionHelpers.getField(next, "callback")).get();
            // Real time for Volley's threads to deliver their replies to the looper.
            Thread.sleep(10);
            met = condition.getAsBoolean();
        }
        if (!met) {
            throw new AssertionError("timed out");
        }
    }

    /** The first text view under ROOT (a screen, a dialog, a list row) that holds exactly TEXT, or null. */
    public static TextView find(View root, String text) {
        // contentEquals compares characters, so styled text matches the same plain string.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        // Searches depth-first in child order, so the result is the first match in pre-order.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

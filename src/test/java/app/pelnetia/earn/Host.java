package app.pelnetia.earn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import app.pelnetia.earn.inc.RequestManager;
import backend.Backend;

/** What a device does for the app before its first screen, and a wait for the server's answers. */
public final class Host {

    public static Backend start() throws Exception {
        // A new process: no local receivers, requests or image deliveries are left from an earlier
        // test's screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        RequestManager requests = ReflectionHelpers.getStaticField(RequestManager.class, "instance");
        if (requests != null) {
            requests.getRequestQueue().stop();
            ReflectionHelpers.setStaticField(RequestManager.class, "instance", null);
        }
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        return Backend.start();
    }

    /** Runs the main looper until the condition holds; Volley answers from its own threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}

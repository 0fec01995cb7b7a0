package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Fabric's Crashlytics (not served): a crash-reporting service is not rebuilt here,
 * so a reported exception goes to the device log.
 */
public class Crashlytics {

    public static void logException(Throwable throwable) {
        // Only writes to the device log; the real Crashlytics records the exception as a non-fatal
        // and uploads it.
        Log.e("Crashlytics", "Non-fatal exception", throwable);
    }
}

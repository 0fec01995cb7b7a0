/*
 * Static wrappers that forward to android.util.Log at debug, info, warn and error levels. Messages
 * pass through String.valueOf, so a null message is written as null. The exception overloads hand
 * the exception on, so its stack trace is logged too.
 */
package com.app.sdk.log;

import android.util.Log;

/** The ad library's log, on the device log. */
public class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i("", String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, Exception e) {
        Log.i(tag, String.valueOf(e), e);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, Exception e) {
        Log.e(tag, String.valueOf(e), e);
    }
}

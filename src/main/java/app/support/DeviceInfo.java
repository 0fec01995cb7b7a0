/*
 * Reads the default display's metrics through the activity's window manager; the result array
 * holds width at index 0 and height at index 1.
 */
package app.support;

import android.app.Activity;
import android.util.DisplayMetrics;

public class DeviceInfo {

    /** The screen's width and height in pixels. */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }
}

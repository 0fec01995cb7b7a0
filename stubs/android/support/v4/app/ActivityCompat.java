package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's ActivityCompat, which the served Dexter 5.0.0 still calls
 * (an app build would rewrite it to AndroidX): the AndroidX members Dexter uses, under the old name.
 */
public class ActivityCompat {

    public interface OnRequestPermissionsResultCallback extends androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        androidx.core.app.ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}

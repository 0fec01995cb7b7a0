package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support library's PermissionChecker, which the served Dexter 5.0.0 still calls
 * (an app build would rewrite it to AndroidX): the AndroidX class under the old name.
 */
public final class PermissionChecker {

    public static int checkSelfPermission(Context context, String permission) {
        return androidx.core.content.PermissionChecker.checkSelfPermission(context, permission);
    }
}

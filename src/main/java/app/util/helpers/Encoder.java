/*
 * Turns bytes into one line of Base64 that uses '-' and '_', with no trailing '=' padding.
 */
package app.util.helpers;

import android.util.Base64;

public class Encoder {

    /** Base64 that is safe in URLs and file names. */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}

package ads.interstitial;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Hears how an ad's pre-download ended; also opens an ad's click-through URL. */
public interface AdStateListener {

    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    void onStateChanged(String state, boolean useCache, boolean changeRequested);
}

/*
 * Exposes methods that the ad page's script can call and forwards them to the ad controller and
 * the hosting AdWebView. Calls from script run off the UI thread, so most methods post their work
 * through runOnUiThread, which needs the context to be an Activity. The constructor casts its view
 * to AdWebView. resourceLoaded feeds the display-on-complete check in AdWebView, and close ends in
 * closeAd.
 */
package app.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import ads.interstitial.InterstitialAd2;
import app.util.StringDecoder;
import com.app.sdk.log.Logger;
import app.webview.callback.WebViewCallback;

public class JsBridge {

    private Context context;
    private WebViewCallback adController;
    private AdWebView webView;
    /**
     * Limits this bridge to one external launch from loadUrl, however many times the script asks.
     */
    private boolean launchedExternal = false;

    public JsBridge(Context context, WebViewCallback adController, WebView webView) {
        this.context = context;
        this.adController = adController;
        this.webView = (AdWebView) webView;
    }

    @JavascriptInterface
    public void close() {
        try {
            // Any exception from dismissAd, such as a context that is not an Activity, is
            // swallowed, so the script never sees it.
            dismissAd();
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public void controlMedia(final String media) throws Exception {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adController.controlMedia(webView, media);
            }
        });
    }

    @JavascriptInterface
    public void loadUrl(final String url, final String state) throws Exception {
        // The state string alone chooses between an external activity and a load in this same
        // view.
        final boolean external = state.equals(StringDecoder.decode(""));
        Logger.warn("", InterstitialAd2.xorDecode("") + url + StringDecoder.decode("") + external);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (external) {
                    Logger.warn("", StringDecoder.decode("") + url + StringDecoder.decode(""));
                    if (!launchedExternal) {
                        Logger.warn("", StringDecoder.decode("") + url);
                        Intent externalIntent = new Intent(StringDecoder.decode(""),
                                Uri.parse(url));
                        context.startActivity(externalIntent);
                        launchedExternal = true;
                    }
                } else {
                    // Loading directly on the view skips shouldOverrideUrlLoading, so the bridge
                    // name stays registered for the new page.
                    webView.loadUrl(url);
                }
            }
        });
    }

    @JavascriptInterface
    public void log(String msg) throws Exception {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @JavascriptInterface
    public void reward() throws Exception {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adController.grantReward();
            }
        });
    }

    @JavascriptInterface
    public void resourceLoaded(final boolean loaded) throws Exception {
        Logger.info("", InterstitialAd2.xorDecode("") + loaded + StringDecoder.decode("") + adController.isDisplayOnComplete());
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The report is ignored unless the controller waits for resources, because only
                // that mode holds the show in AdWebView.
                if (adController.isDisplayOnComplete()) {
                    webView.setResourceLoaded(loaded);
                }
            }
        });
    }

    @JavascriptInterface
    private void dismissAd() throws Exception {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The handled flag is cleared before closing, so the controller sees the close as
                // not coming from a handled URL.
                adController.noteUrlHandled(webView, false);
                adController.closeAd(webView, true);
            }
        });
    }

    /** Decode a string by XOR-ing each character with an alternating mask. */
    public static String decode(String obfuscated) {
        // Walks from the last character backwards, alternating masks 0xd and 0x41. For length 3,
        // indices 2, 1 and 0 get 0xd, 0x41 and 0xd. For length 4, index 0 gets 0x41, so which mask
        // an index gets depends on the length's parity.
        int len = obfuscated.length();
        char[] decoded = new char[len];
        int i = len - 1;
        while (i >= 0) {
            char c = obfuscated.charAt(i);
            decoded[i] = (char)(c ^ 0xd);
            i--;
            if (i < 0) break;
            c = obfuscated.charAt(i);
            decoded[i] = (char)(c ^ 0x41);
            i--;
        }
        return new String(decoded);
    }
}

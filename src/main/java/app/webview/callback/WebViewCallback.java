/*
 * Declares the hooks an implementer supplies for an ad shown in a WebView: reporting failures,
 * showing or hiding the page, clicks, closing, ending, media control and granting a reward.
 */
package app.webview.callback;

import android.content.Context;
import android.webkit.WebView;

public interface WebViewCallback {

    public void afterFailure(final Context context);
    public void reportFailure(final Context context, final String reason);

    public void onPageShown(final WebView webView);
    public void onAdClicked(final WebView webView, final String clickUrl);
    public void closeAd(final WebView webView, final boolean trackClose);

    /**
     * Unlike most methods here, this one returns an answer to the caller.
     */
    public boolean isDisplayOnComplete();

    public void endAd(final WebView webView);
    public void controlMedia(final WebView webView, final String media);
    public void noteUrlHandled(final WebView webView, final boolean urlHandled);

    public void grantReward();

    public void hidePage(final WebView webView);
    public void showPage(final WebView webView);

    /**
     * Lets a caller query the implementer's loaded state.
     */
    public boolean isLoaded();
}

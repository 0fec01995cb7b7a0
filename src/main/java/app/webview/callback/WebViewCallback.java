package app.webview.callback;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView is passed into each call; an interface cannot store it in an instance field.
 */
public interface WebViewCallback {

    public void initialize(final Context context);
    public void initialize(final Context context, final String reason);

    public void attach(final WebView mWebView);
    /**
     * A literal null second argument resolves to the String overload, since boolean cannot take
     * null.
     */
    public void attach(final WebView mWebView, final String clickUrl);
    public void attach(final WebView mWebView, final boolean trackClose);

    public boolean isEnabled();

    public void detach(final WebView mWebView);
    public void detach(final WebView mWebView, final String media);
    public void detach(final WebView mWebView, final boolean bDestroy);

    public void release();

    public void reload(final WebView mWebView);
    public void pause(final WebView mWebView);

    public boolean isReady();
}

/*
 * Hosts an ad page in a WebView, gives its script a JsBridge, and uses the inner AdWebViewClient
 * to decide when the page is shown, when the ad falls back, and when a click is handed to another
 * activity. While loadingUrl is null, the ad page itself is still loading; the first page that
 * finishes there sets loadingUrl, and any page start after that counts as the user leaving the ad.
 * When the controller asks for display on complete, both the page finish and the bridge's resource
 * report are needed, and whichever comes second triggers showAndNotify or loadFallback.
 */
package app.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import ads.interstitial.AdStateListener;
import app.util.StringDecoder;
import com.app.sdk.log.Logger;
import app.webview.callback.WebViewCallback;

public class AdWebView extends WebView {

    /**
     * Cleared on every page finish that gets past the early checks, and passed to
     * adController.noteUrlHandled on page finishes and on page starts.
     */
    private boolean urlHandled = false;
    private boolean visibilityControl = true;
    /**
     * Starts true so that nothing holds the display back; configure sets it false in
     * display-on-complete mode, and the page checks it only once resourceLoadedSet says the bridge
     * has reported.
     */
    private boolean resourceLoaded = true;
    private boolean openNative = false;
    private String loadingUrl;
    private Context context;
    private ProgressDialog loadingDialog;
    private WebSettings webSettings;
    private WebViewCallback adController;
    /**
     * Set when the page finished before the bridge reported its resources, so that
     * setResourceLoaded does the showing or the fallback in its place.
     */
    private boolean pendingResourceShow = false;
    private boolean resourceLoadedSet = false;

    public AdWebView(Context context, WebViewCallback viewCallback) {
        super(context);
        this.context = context;
        this.adController = viewCallback;
        // Must run after the fields are assigned, because configure hands adController to the
        // bridge and the client and reads isDisplayOnComplete.
        configure(); // Configure the webview
    }

    public static void showToast(Context context) {
        Toast.makeText(context, StringDecoder.decode(""),
                Toast.LENGTH_SHORT).show();
    }

    private void configure() {
        Logger.debug("", StringDecoder.decode(""));
        loadingUrl = null;
        webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        this.setPadding(0, 0, 0, 0);
        this.setInitialScale(100);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);

        // Multiple windows are turned on only below KitKat, the same range in which onCreateWindow
        // below supplies a window.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webSettings.setSupportMultipleWindows(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        // The bridge is registered once, here; shouldOverrideUrlLoading removes this same name
        // before it loads a followed link.
        this.addJavascriptInterface(new JsBridge(context, adController, this), StringDecoder.decode(""));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        this.setWebViewClient(new AdWebViewClient(context, adController));
        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Logger.warn("", consoleMessage.message() + JsBridge.decode("") + consoleMessage.lineNumber()
                        + StringDecoder.decode("") + consoleMessage.sourceId());
                // Returning true marks the message as handled, so the page's console output only
                // reaches Logger.
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // From KitKat on, the request is declined. Below that, a bare WebView with
                // JavaScript is handed back through the transport message and shares this chrome
                // client.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    return false;
                }
                WebView newWebView = new WebView(view.getContext());
                WebSettings settings = newWebView.getSettings();
                settings.setJavaScriptEnabled(true);
                newWebView.setWebChromeClient(this);

                WebViewTransport transport = (WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });
        // The show is now held until setResourceLoaded supplies a value.
        if (adController.isDisplayOnComplete()) {
            resourceLoaded = false;
        }
    }

    @Override
    public void destroy() {
        // Dismissing the dialog keeps it from staying on screen after the view is gone.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.destroy();
    }

    public boolean isOpenNative() {
        return openNative;
    }

    public void setLoadingURL(String loadingUrl) {
        this.loadingUrl = loadingUrl;
    }

    public void setOpenNative(boolean openNative) {
        this.openNative = openNative;
    }

    /**
     * If the controller has not reached its loaded state, the failure is reported, the ad is
     * ended, and afterFailure runs on the application context. Otherwise a toast is shown and the
     * ad is only ended.
     */
    private void loadFallback(WebView webView) {
        if (!adController.isLoaded()) {
            adController.reportFailure(getContext(), "");
            adController.endAd(webView);
            adController.afterFailure(getContext().getApplicationContext());
        } else {
            showToast(getContext());
            adController.endAd(webView);
        }
    }

    /**
     * If the page has already finished (pendingResourceShow), this call decides the outcome at
     * once. If not, onPageFinished reads the stored value later.
     */
    public void setResourceLoaded(boolean loaded) {
        resourceLoadedSet = true;
        resourceLoaded = loaded;
        if (pendingResourceShow) {
            if (resourceLoaded) {
                //Show normal wv
                showAndNotify(this);
            } else {
                loadFallback(this);
            }
        }
    }

    public void setVisibilityControl(boolean visibilityControl) {
        this.visibilityControl = visibilityControl;
    }

    private void showAndNotify(WebView webView) {
        // If visibilityControl is false, the view's visibility is left to the caller, and the
        // controller is still told.
        if (visibilityControl) {
            webView.setVisibility(VISIBLE);
        }
        adController.showPage(webView);
        adController.onPageShown(webView);
    }

    private class AdWebViewClient extends WebViewClient {

        private Context context;
        private WebViewCallback adController;
        /**
         * Example of how mainFrame and pendingNavigation work together: page A starts (mainFrame
         * false), then A redirects to B while it loads (pendingNavigation true). A's finish is
         * skipped and clears pendingNavigation. B then starts and finishes with mainFrame true,
         * and only B is acted on.
         */
        private boolean mainFrame = true;
        private boolean pendingNavigation = false;
        private boolean hasError = false;
        private boolean urlLoaded = false;
        private boolean externalLaunched = false;
        /**
         * Walks the five hints in turn and wraps back to 0 once it passes the last one.
         */
        private int hintIndex = 0;
        private String[] hints = {StringDecoder.decode(""), StringDecoder.decode(""),
                StringDecoder.decode(""), StringDecoder.decode(""),
                StringDecoder.decode("")};

        public AdWebViewClient(Context context, WebViewCallback adController) {
            this.context = context;
            this.adController = adController;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                Logger.debug("", StringDecoder.decode("") + url);
                // URLs that match these are dropped here, before any state changes.
                if (url.startsWith(StringDecoder.decode(""))
                        || url.startsWith(StringDecoder.decode("")) ||
                        url.startsWith(StringDecoder.decode("")) ||
                        url.startsWith(StringDecoder.decode(""))
                        || url.startsWith(StringDecoder.decode("")) ||
                        url.contains(StringDecoder.decode("")) || url.startsWith(StringDecoder.decode(""))) {
                    return;
                }
                // A load error or an explicit negative resource report sends the ad to the
                // fallback. An unset report does not.
                if (hasError || (resourceLoadedSet && !resourceLoaded)) {
                    loadFallback(view);
                    return;
                }
                urlHandled = false;
                adController.noteUrlHandled(view, urlHandled);

                // A finish that is not covered by a pending redirect marks the top frame as done.
                if (!pendingNavigation) {
                    mainFrame = true;
                }

                Logger.debug("", StringDecoder.decode("") + loadingUrl + StringDecoder.decode("") +
                        mainFrame + StringDecoder.decode("") + pendingNavigation);

                // With loadingUrl null, this is the ad page's own load, so it is shown instead of
                // being followed out.
                if (loadingUrl == null) {
                    view.setBackgroundColor(Color.TRANSPARENT);
                    if (mainFrame && !pendingNavigation) {
                        if (adController.isDisplayOnComplete()) {
                            // The page finished first, so the show waits for setResourceLoaded.
                            if (!resourceLoadedSet) {
                                pendingResourceShow = true;
                                return;
                            }
                            if (resourceLoaded) {
                                //Show normal wv
                                showAndNotify(view);
                            }
                        } else {
                            //Show normal wv
                            showAndNotify(view);
                        }
                        // The ad page's finish returns early, so loadingUrl stays null until a
                        // finish that is not acted on (a redirect, or a resource report that is
                        // false) reaches the assignment at the end.
                        return;
                    } else {
                        pendingNavigation = false;
                    }
                } else {
                    if (mainFrame && !pendingNavigation) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        // externalLaunched allows only one external activity per client; later
                        // main-frame finishes fall through to the loadingUrl update.
                        if (!externalLaunched) {
                            Logger.warn("", StringDecoder.decode("") + url);
                            Intent externalIntent = new Intent(StringDecoder.decode(""),
                                    Uri.parse(url));
                            context.startActivity(externalIntent);
                            externalLaunched = true;
                            urlLoaded = false;
                            adController.closeAd(view, false);
                            return;
                        }
                    } else {
                        pendingNavigation = false;
                    }
                }
                // Once loadingUrl is set, onPageStarted treats each new page as the user leaving
                // the ad.
                loadingUrl = url;
                if (view != null) {
                    view.requestFocus();
                }
            } catch (Exception e) {
                Logger.error("", e);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            try {
                Logger.debug("", StringDecoder.decode("") + url);
                // Each start marks the top frame as unfinished and hides the view until a finish
                // decides again.
                mainFrame = false;
                if (visibilityControl) {
                    setVisibility(GONE);
                }
                adController.hidePage(view);

                Logger.debug("", StringDecoder.decode("") + url);
                if (hasError) {
                    return;
                }

                // Page starts during the ad's own load stop here, so no click or dialog is raised.
                if (loadingUrl == null) {
                    return;
                }
                adController.noteUrlHandled(view, urlHandled);

                if (url.contains("")) {
                    Logger.debug("", StringDecoder.decode(""));
                    adController.closeAd(view, true);
                    return;
                }

                // urlLoaded makes sure only the first navigation away reports onAdClicked.
                // Launching the external activity resets it.
                if (!urlLoaded) {
                    urlLoaded = true;
                    adController.onAdClicked(view, url);
                }

                Logger.debug("", StringDecoder.decode(""));

                // A new dialog is shown only if none is on screen, so a chain of starts advances
                // hintIndex only once per dialog.
                if (loadingDialog == null || !loadingDialog.isShowing()) {
                    if (hintIndex >= hints.length) {
                        hintIndex = 0;
                    }

                    String hint = hints[hintIndex];
                    loadingDialog = ProgressDialog.show(context, "", hint, true);
                    hintIndex++;
                    // Any key dismisses the dialog and is consumed, so Back closes only the
                    // dialog.
                    loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            dialog.dismiss();
                            return true;
                        }
                    });
                }

                // Loading stops for these URLs, and the dialog and click report above are kept.
                if (url.startsWith(StringDecoder.decode("")) ||
                        url.startsWith(StringDecoder.decode("")) ||
                        url.startsWith(StringDecoder.decode("")) ||
                        url.startsWith(StringDecoder.decode("")) ||
                        url.startsWith(StringDecoder.decode(""))) {
                    view.stopLoading();
                    return;
                }

                if (url.contains(StringDecoder.decode(""))) {
                    view.stopLoading();
                    return;
                }
            } catch (Exception e) {
                Logger.error("", e);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.debug("", StringDecoder.decode("") + errorCode + StringDecoder.decode("") + description + StringDecoder.decode("") + failingUrl);
            if (errorCode == ERROR_UNSUPPORTED_SCHEME) {
                return; // Unsupported schemes are not treated as errors.
            }
            if (visibilityControl) {
                setVisibility(GONE);
            }
            Logger.debug("", StringDecoder.decode("") + errorCode + StringDecoder.decode("") + description + StringDecoder.decode("") + failingUrl);
            // The error is only recorded here. The next onPageFinished falls back, onPageStarted
            // returns early, and the flag is cleared on the next followed link.
            hasError = true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.warn("", StringDecoder.decode("") + url);
            // When openNative is set or the URL matches, the link goes to AdStateListener.openUrl
            // and the ad closes. Every other link loads in this view. Both paths return true, so
            // the WebView never loads the URL by itself.
            if (((AdWebView) view).isOpenNative()
                    || url.startsWith(StringDecoder.decode("")) ||
                    url.startsWith(StringDecoder.decode("")) ||
                    url.startsWith(StringDecoder.decode("")) ||
                    url.startsWith(StringDecoder.decode("")) ||
                    url.startsWith(StringDecoder.decode("")) ||
                    url.contains(StringDecoder.decode("")) || url.startsWith(StringDecoder.decode(""))) {
                view.stopLoading();
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                adController.onAdClicked(view, url);
                AdStateListener.openUrl(getContext(), url);
                adController.closeAd(view, false);
                return true;
            } else {
                // A link taken while the top frame is still loading is a redirect, so its matching
                // finish is skipped.
                if (!mainFrame) {
                    pendingNavigation = true;
                }
                mainFrame = false;
                hasError = false;
                // A followed link leaves the ad's own page: the page it leads to gets no bridge.
                view.removeJavascriptInterface(StringDecoder.decode(""));
                view.loadUrl(url);
                return true;
            }
        }
    }
}

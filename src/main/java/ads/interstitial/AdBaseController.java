package ads.interstitial;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.net.HttpURLConnection;
import java.net.URL;

import app.web.AdWebView;
import app.webview.callback.UrlCallback;
import app.webview.callback.WebViewCallback;
import com.app.sdk.log.Logger;

/**
 * What the web and video ad controllers share: the ad being shown, the activity that hosts it, the
 * app's listener and the tracking calls.
 */
public abstract class AdBaseController implements WebViewCallback {
    static String adUnitId;
    static String lastTag;
    static UrlCallback listener;

    protected boolean requested;
    protected boolean loaded;
    protected boolean finished;
    protected boolean callbackMuted;
    protected boolean rewardGranted;
    protected boolean dismissed;
    protected boolean backEnabled;
    protected InterstitialAd2 adConfig;
    protected OverlayActivity hostContext;
    protected Handler handler;
    private Button closeButton;

    public abstract void initAd(Context context, String adUnitId, InterstitialAd2 adConfig);

    public abstract boolean isAdReady();

    public abstract void closeUntracked();

    public abstract void attachListener(UrlCallback listener);

    /** Fires a tracking URL and forgets it. */
    static void fireTrackingUrl(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                    Logger.warn("", url + ": " + e);
                }
            }
        }).start();
    }

    /** The ad was clicked; clickUrl is null when the ad sends the user on by itself. */
    static void reportClick(UrlCallback listener, String adUnitId, String clickUrl) {
        if (listener != null)
            listener.onUrlLoad(adUnitId, clickUrl, true);
    }

    /** The ad has loaded and is shown. */
    static void reportShown(UrlCallback listener, String adUnitId) {
        if (listener != null)
            listener.onUrlStarted(adUnitId);
    }

    /** A shown ad has closed. */
    static void reportClosed(UrlCallback listener, String adUnitId) {
        if (listener != null)
            listener.onUrlFinished(adUnitId);
    }

    /** After a click: when the advertised app is already installed, the ad reports it. */
    void trackAppDetected() {
        String appId = adConfig.getMarketplaceAppId();
        if (!adConfig.isAppDetectedOpen() || appId == null || appId.length() == 0)
            return;
        try {
            hostContext.getPackageManager().getPackageInfo(appId, 0);
            fireTrackingUrl(adConfig.getAppDetectedTrackingUrl());
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Puts the close button on a corner of the ad (0 top right, 1 top left, 2 bottom right, 3 bottom
     * left) once the ad's close delay has passed; from then on back closes the ad too.
     */
    void addCloseButton(int closePosition, final AdWebView webView, final RelativeLayout container) {
        if (closeButton != null)
            container.removeView(closeButton);
        if (webView.getId() == View.NO_ID)
            webView.setId(View.generateViewId());
        int size = (int) (adConfig.getCloseSize() * hostContext.getResources().getDisplayMetrics().density);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(closePosition % 2 == 0 ? RelativeLayout.ALIGN_RIGHT : RelativeLayout.ALIGN_LEFT, webView.getId());
        params.addRule(closePosition < 2 ? RelativeLayout.ALIGN_TOP : RelativeLayout.ALIGN_BOTTOM, webView.getId());
        closeButton = new Button(hostContext);
        closeButton.setText("X");
        closeButton.setPadding(0, 0, 0, 0);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd(webView, true);
            }
        });
        final Button button = closeButton;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A later call has put its own button in place of this one.
                if (button == closeButton) {
                    container.addView(button, params);
                    backEnabled = true;
                }
            }
        }, adConfig.getCloseDelay() * 1000L);
    }

    /** The ad failed before it was shown. */
    @Override
    public void reportFailure(Context context, String reason) {
        Logger.warn("", reason);
        if (listener != null)
            listener.onUrlLoad(adUnitId, reason, false);
    }

    @Override
    public void afterFailure(Context context) {
    }

    /** The ad's page grants the reward. */
    @Override
    public void grantReward() {
        rewardGranted = true;
        if (listener != null)
            listener.onUrlChanged(adUnitId, true);
    }
}

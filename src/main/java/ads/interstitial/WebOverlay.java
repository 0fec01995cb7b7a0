/*
 * Shows an HTML interstitial inside OverlayActivity. initAd stores the config and launches the
 * activity; its onCreate calls attachActivity, which builds an AdWebView with this controller as
 * its callback, copies size, position, backdrop and HTML settings from the config into static
 * fields, and loads the content. loadContent starts the load and layoutViews builds and attaches
 * the view tree. The callback methods then reveal the page, record impressions and clicks, and on
 * close fire the close trackers. Teardown removes the views on the UI thread and finishes the
 * activity. Because the view and layout state is static, only one overlay's state is held at a
 * time.
 */
package ads.interstitial;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import app.web.AdWebView;
import app.webview.callback.FlagCallback;
import app.webview.callback.UrlCallback;
import app.util.StringDecoder;
import app.support.DeviceInfo;
import com.app.sdk.log.Logger;

/**
 * An ad controller used to display simple web-based interstitial
 * advertisements.
 */
public class WebOverlay extends AdBaseController {
    /**
     * Told true when content starts loading and false when the ad ends.
     */
    private FlagCallback		flagCallback;
    /**
     * Created anew in each attachActivity, then destroyed and set to null in detachWebView.
     */
    private static AdWebView	webView;
    private static ViewGroup parentView;
    /**
     * Copied from the config in attachActivity; every click fires each of these URLs.
     */
    private static ArrayList<String> clickTrackingUrls;

    private RelativeLayout container;
    /**
     * True from onPageShown until closeWebView; OverlayActivity lets back close the ad only while
     * it is true.
     */
    private static boolean pageLoaded;
    /**
     * Fraction of full opacity for the backdrop; layoutViews scales it to 0..255.
     */
    private static float dimAlpha=0.5f;
    private View backdrop=null;
    
    /**
     * Display metrics taken in attachActivity, used only for the backdrop's first size; relayout
     * measures the screen again.
     */
    private static int screenHeight;
    private static int screenWidth;
    /**
     * Initial offsets from the config, replaced by centred margins as soon as relayout runs.
     */
    private static int marginTop;
    private static int marginLeft;
    /**
     * Only when this is 0 does relayout swap width and height to suit the orientation.
     */
    private static int adOrientation;
    
    private static int contentHeight;
    private static int contentWidth;
    /**
     * Taken from the config's full-screen setting; it decides whether a dimming backdrop is
     * created and resized.
     */
    private static boolean showBackdrop=true;
    private static String html="";
    /**
     * True only once startOverlay has returned without throwing; endAd finishes the activity only
     * then.
     */
    private boolean launched;

    /**
     * Initialize the current instance.
     * 
     * @param hostContext Context in which the controller runs.
     * @param flagCallback A {@link FlagCallback} listener instance.
     */
    public WebOverlay(Context hostContext, FlagCallback flagCallback) {
        this.flagCallback = flagCallback;
    }

    
    /**
     * Builds a base URL from AdFileUtil's base URL and the ad unit id, for the inline HTML. A null
     * htmlData loads nothing and lays out no views.
     */
    private void loadContent(String htmlData) {
        String url = StringDecoder.decode("")
                + AdFileUtil.getBaseUrl()
                + StringDecoder.decode("")
                + AdBaseController.adUnitId
                + StringDecoder.decode("");
        if (htmlData != null) {
            flagCallback.onFlagChanged(true);
            Logger.info("", 
                            new StringBuilder()
                                    .append(StringDecoder.decode(""))
                                    .append(htmlData)
                                    .toString());
            webView.setLoadingURL(null);
            // When a tag URL is set, that URL is loaded instead of the inline HTML, though
            // htmlData must still be non-null to reach here.
            if(AdBaseController.lastTag==null || "".equals(AdBaseController.lastTag))
                webView.loadDataWithBaseURL(url, htmlData, StringDecoder.decode(""), StringDecoder.decode(""), null);
            else
                webView.loadUrl(AdBaseController.lastTag);

            // Views are laid out right after the load starts; they stay hidden until showPage.
            layoutViews();
        }
        else {
            Logger.info("", StringDecoder.decode(""));
        }
    }

    /**
     * Builds the tree: backdrop first, then the web view, so the web view is drawn on top. The
     * container is then added to the activity's content.
     */
    private void layoutViews() {
        Logger.info("", StringDecoder.decode(""));
        if (container == null) {
            Logger.info("", StringDecoder.decode(""));
            container = new RelativeLayout(hostContext);
        }
        Logger.info("", 
                        new StringBuilder()
                                .append(StringDecoder.decode(""))
                                .append(screenWidth)
                                .append(StringDecoder.decode(""))
                                .append(screenHeight)
                                .toString());
        
        try{
            if (showBackdrop) {
                Logger.info("", StringDecoder.decode(""));
                backdrop = new View(hostContext);
                backdrop.setMinimumHeight(-1);
                backdrop.setMinimumWidth(-1);
                backdrop.setBackgroundColor(android.graphics.Color.BLACK);
                // Example: dimAlpha 0.5 gives 127.5, truncated to 127.
                int alpha = (int) (dimAlpha * 255);
                backdrop.getBackground().setAlpha(alpha);
                // Stays invisible until showPage.
                backdrop.setVisibility(View.INVISIBLE);
                
                // Swallow clicks so they don't reach the views underneath
                backdrop.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {}
                });

                // Covers the whole screen as measured in attachActivity.
                ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(screenWidth, screenHeight);
                margins.setMargins(0, 0, 0, 0);

                android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(margins);
                container.addView(backdrop, params);
                Logger.info("", StringDecoder.decode(""));
            }
        }
        catch(Exception ex){
            Logger.error("", ex.getMessage());
        }
        
        if (webView != null) {
            Logger.info("", StringDecoder.decode(""));
            // A view can have only one parent, so the web view is detached from any previous one
            // before it is added here.
            parentView = (ViewGroup) webView.getParent();
            if (parentView == null)
                Logger.info("", StringDecoder.decode(""));
            else
                parentView.removeView(webView);

            // Config size and offsets serve only as a start; relayout below replaces the margins
            // with centred ones.
            ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(contentWidth, contentHeight);
            margins.setMargins(marginLeft, marginTop, 0, 0);

            android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(margins);
            container.addView(webView, params);
            Logger.info("", StringDecoder.decode(""));
        
            webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            webView.requestFocus();
        }

        relayout(hostContext.getResources().getConfiguration().orientation);
        
        // Position the element in the middle of the screen
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
       
        // If the container cannot be added, for example because it still has a parent from an
        // earlier attach, it is detached and added again. A second failure propagates.
        try {
            hostContext.addContentView(container, p);
        }
        catch (Exception ex) {
            Logger.info("", StringDecoder.decode(""));
            try {
                ((ViewGroup) container.getParent()).removeView(container);
            }
            catch (Exception ex2) {
                Logger.info("", ex2);
                Logger.error(
                        "", 
                        new StringBuilder()
                                .append(StringDecoder.decode(""))
                                .append(ex2.getMessage())
                                .toString());
            }
            hostContext.addContentView(container, p);
        }
        Logger.info("", StringDecoder.decode(""));
    }

    /**
     * Stops loading on the calling thread, marks the page unloaded and posts the view removal to
     * the UI thread. The null check inside run is there because the static web view may already be
     * gone when the task runs.
     */
    private void closeWebView() {
        try {
            webView.setLoadingURL(null);
            webView.stopLoading();
        }
        catch (Exception e) {}
        Logger.warn("", StringDecoder.decode(""));
        pageLoaded = false;
        try {
            hostContext.runOnUiThread(new Runnable() {
                public void run() {
                    if (webView != null)
                        detachWebView(webView);
                }
            });
        }
        catch (Exception e) {
            Logger.error(
                    "", 
                    new StringBuilder()
                            .append(StringDecoder.decode(""))
                            .append(e.getMessage())
                            .toString());
        }
    }

    /**
     * Failures, for example when no container exists, are only logged.
     */
    private void removeBackdrop() {
        Logger.info("", StringDecoder.decode(""));
        try {
            container.removeView(backdrop);
            backdrop = null;
        }
        catch (Exception e) {
            Logger.error(
                    "", 
                    new StringBuilder()
                            .append(StringDecoder.decode(""))
                            .append(e.getMessage())
                            .toString());
        }
    }

    /**
     * Resets the state flags and starts the activity. The web view and layout are built later, in
     * attachActivity, once the activity is created.
     */
    @Override
    public void initAd(Context context, String adUnitId, InterstitialAd2 adConfig) {
        requested = false;
        loaded = false;
        finished = false;
        if (callbackMuted)
            Logger.info("", 
                            StringDecoder.decode(""));
        this.adConfig = adConfig;
        launched=false;
        AdBaseController.adUnitId = adUnitId;
        try {
            OverlayActivity.startOverlay(context, this, adConfig);
            launched=true;
        }
        catch (ActivityNotFoundException ex) {
            Logger.info(StringDecoder.decode(""));
        }
        
    }

    @Override
    public void showPage(WebView view) {
        // Reveals the backdrop, web view and container, then adds the close button at the
        // configured position. Exceptions, such as views already torn down, are ignored.
        try {
            if (showBackdrop && backdrop != null)
                backdrop.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            webView.requestFocus();
            container.setVisibility(View.VISIBLE);
            addCloseButton(adConfig.getClosePosition(), webView, container);
        }
        catch (Exception ex) {}
    }

    @Override
    public void closeUntracked() {
        // callbackMuted makes this run only once; the ad closes without firing its close tracking
        // URLs.
        if (!callbackMuted) {
            callbackMuted = true;
            closeAd(webView, false);
        }
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    @Override
    public boolean isDisplayOnComplete() {
        // Any non-null tag, even an empty one, disables display on completion.
        if(AdBaseController.lastTag!=null) return false;
        return adConfig.isDisplayOnComplete();
    }
    
    @Override
    public boolean isLoaded() {
        return loaded;
    }
    
    @Override
    public boolean isAdReady() {
        // Ready means AdFileUtil judges the cache file for this ad unit and config valid. Any
        // exception counts as not ready.
        try {
            Logger.debug("", 
                            new StringBuilder()
                                    .append(StringDecoder.decode(""))
                                    .append(AdBaseController.adUnitId)
                                    .toString());
            File cacheFile = AdFileUtil.cacheFile(AdBaseController.adUnitId, adConfig, "");
            Logger.debug("", 
                            new StringBuilder()
                                    .append(StringDecoder.decode(""))
                                    .append(cacheFile.getAbsolutePath())
                                    .toString());
            return AdFileUtil.isValidFile(cacheFile);
        }
        catch (Exception e) {
            Logger.info("", e);
            return false;
        }
    }

    @Override
    public void attachListener(UrlCallback listener) {
    	AdBaseController.listener = listener;
    
    }
  
    /**
     * Order matters here. hostContext is set first because the web view and the metrics need it,
     * and the config is copied into the statics before loadContent, because layoutViews and
     * relayout read them. A null activity keeps the previous hostContext.
     */
    public boolean attachActivity(Activity activity) {
        Logger.info("", StringDecoder.decode(""));
        if (activity != null)
            hostContext = (OverlayActivity) activity;
        // A plain Handler binds to the calling thread's looper, which is the main thread when
        // called from onCreate.
        handler = new Handler();
        webView = new AdWebView(hostContext, this);
        webView.setOpenNative(adConfig.isClickOpenNative());
        Logger.info("", StringDecoder.decode(""));
        DisplayMetrics metrics = hostContext.getApplicationContext().getResources().getDisplayMetrics();
        WebOverlay.screenHeight = metrics.heightPixels;
        WebOverlay.screenWidth = metrics.widthPixels;
        contentHeight=adConfig.getHeight();
        contentWidth=adConfig.getWidth();
        adOrientation=adConfig.getOrientation();
        marginLeft=adConfig.getPositionX();
        marginTop=adConfig.getPositionY();
        adConfig.getCloseTrackingUrls();
        clickTrackingUrls=adConfig.getClickTrackingUrls();
        showBackdrop=adConfig.isFullScreen();
        dimAlpha=adConfig.getMaskAlpha();
        html=adConfig.getHtml();
        
        loadContent(html);
        
        return true;
    }

    @Override
    public void hidePage(WebView view) {
        try {
            // Hides rather than removes the views, so showPage can reveal them again.
            webView.setVisibility(View.GONE);
            container.setVisibility(View.GONE);
        }
        catch (Exception ex) {}
    }

    /**
     * Tears down the web view, clears the flag, finishes the activity if it was launched, and
     * reports the close only if onPageShown had marked the ad loaded.
     */
    @Override
    public void endAd(WebView view) {
        Logger.warn("", StringDecoder.decode(""));
        closeWebView();
        isAdReady();
        flagCallback.onFlagChanged(false);
        if(launched && hostContext!=null) hostContext.finishOverlay();
        if(loaded) AdBaseController.reportClosed(AdBaseController.listener, AdBaseController.adUnitId);
    }

    @Override
    public void controlMedia(WebView view, String media) {
        
    }

    @Override
    public void noteUrlHandled(WebView view, boolean urlHandled) {
        
    }

    @Override
    public void onAdClicked(WebView view, String clickUrl) {
        Logger.info(
                "", 
                new StringBuilder()
                        .append(StringDecoder.decode(""))
                        .append(clickUrl)
                        .toString());
        // The click is reported only for this controller's current web view, but the click
        // tracking URLs below fire in every case.
        if (view == webView) {
            AdBaseController.reportClick(AdBaseController.listener, AdBaseController.adUnitId, clickUrl);
            
            trackAppDetected();
        }
        Logger.info(
                "", 
                new StringBuilder()
                        .append(StringDecoder.decode(""))
                        .append(String.valueOf(clickTrackingUrls))
                        .toString());
        if (clickTrackingUrls != null && clickTrackingUrls.size() > 0)
            for (int i = 0; i < clickTrackingUrls.size(); i++) {
                // Each URL is tried separately, so one failure does not stop the rest.
                try {
                    Logger.info(
                            "", 
                            new StringBuilder()
                                    .append(StringDecoder.decode(""))
                                    .append(clickTrackingUrls.get(i))
                                    .toString());
                    
                    AdBaseController.fireTrackingUrl(clickTrackingUrls.get(i));
                }
                catch (Exception ex) {
                }
            }
    }
    
    /**
     * Take actions specific to the current layout and orientation.
     * 
     * @param orientation Current screen orientation.
     */
    public void relayout(int orientation) {
        Logger.info("", StringDecoder.decode(""));
        // Measures the screen afresh, so values taken at attach time cannot go stale after
        // rotation.
        int[] screenSize = DeviceInfo.getScreenSize(hostContext);
        int screenW = screenSize[0];
        int screenH = screenSize[1];
        
        if (webView != null)
            // Swap width and height when the content's shape does not fit the orientation
            if(adOrientation==0 && (orientation==Configuration.ORIENTATION_PORTRAIT && contentWidth>contentHeight || orientation==Configuration.ORIENTATION_LANDSCAPE && contentWidth<contentHeight)) {
                ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(contentHeight, contentWidth);
                // Example: screen 1080x1920 portrait, content 480x320, adOrientation 0. Width
                // exceeds height in portrait, so the view becomes 320x480 with margins
                // (1080-320)/2=380 and (1920-480)/2=720. Without the swap it would be 480x320 at
                // 300 and 800.
                margins.setMargins((screenW-contentHeight)/2, (screenH-contentWidth)/2, 0, 0);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(margins);
                
                container.updateViewLayout(webView, params);
            }  
            else {
                ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(contentWidth, contentHeight);
                margins.setMargins((screenW - contentWidth) / 2, (screenH - contentHeight) / 2, 0, 0);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(margins);
                container.updateViewLayout(webView, params);
            }

        // The backdrop is stretched to the newly measured full screen.
        if (showBackdrop) {
            ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(screenW, screenH);
            margins.setMargins(0, 0, 0, 0);
            android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(margins);
            container.updateViewLayout(backdrop, params);
        }
    }

    @Override
    public void closeAd(WebView view, boolean trackClose) {
        Logger.info("", StringDecoder.decode(""));
        // With trackClose false, endAd still runs but no close URL fires; an exception in one URL
        // is skipped so the others still fire.
        if (trackClose) {
            // Fire the close tracking URLs
            ArrayList<String> closeTrackingUrls = adConfig.getCloseTrackingUrls();
            Logger.info(
                    "", 
                    new StringBuilder()
                            .append(StringDecoder.decode(""))
                            .append(String.valueOf(closeTrackingUrls))
                            .toString());
            
            if (closeTrackingUrls != null && closeTrackingUrls.size() > 0)
                for (int i = 0; i < closeTrackingUrls.size(); i++) {
                    try {
                        Logger.info(
                                "", 
                                new StringBuilder()
                                        .append(StringDecoder.decode(""))
                                        .append(closeTrackingUrls.get(i))
                                        .toString());
                        AdBaseController.fireTrackingUrl(closeTrackingUrls.get(i));
                    }
                    catch (Exception ex) {
                    }
                }
        }
        endAd(webView);
    }

    /**
     * Removes and destroys the web view, nulls the static so later callbacks skip it, drops the
     * backdrop, then detaches the container from the activity content; that last step's failure is
     * only logged.
     */
    private void detachWebView(View view) {
        view.setVisibility(View.GONE);
        container.removeView(webView);
        webView.destroy();
        webView = null;
        removeBackdrop();

        try {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        catch (Exception e) {
            Logger.error(
                    "", 
                    new StringBuilder()
                            .append(StringDecoder.decode(""))
                            .append(e.getMessage())
                            .toString());
        }
    }

    @Override
    public void onPageShown(WebView view) {
        // loaded lets endAd report the close; pageLoaded lets back close the ad.
        loaded = true;
        pageLoaded = true;
        flagCallback.onFlagsUpdated("", dismissed, false);
        // Impression URLs fire before the shown report reaches the listener.
        if (adConfig.getImpressionUrls() != null && adConfig.getImpressionUrls().size() > 0) {
            Iterator<String> urlIter = adConfig.getImpressionUrls().iterator();
            while (urlIter.hasNext()) {
                AdBaseController.fireTrackingUrl(urlIter.next());
            }
        }
        AdBaseController.reportShown(AdBaseController.listener, AdBaseController.adUnitId);
        isAdReady();
    }

}

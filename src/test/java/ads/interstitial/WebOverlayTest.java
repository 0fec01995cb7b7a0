/*
 * Shows a web ad through WebOverlay in a real OverlayActivity. It checks the callbacks the ad
 * fires, the tracking hits it sends, the web view's settings, and how the close delay gates the
 * back key. The show helper does all the setup and calls showPage and onPageShown by hand, as the
 * ad's page would once it has finished.
 */
package ads.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.web.AdWebView;
import app.webview.callback.FlagCallback;
import app.webview.callback.UrlCallback;

@RunWith(RobolectricTestRunner.class)
public class WebOverlayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects events from both callbacks into one list, so their interleaved order can be
     * asserted.
     */
    private final List<String> heard = new ArrayList<>();

    private final FlagCallback flags = new FlagCallback() {
        public void onFlagsUpdated(String key, boolean first, boolean second) { heard.add("loaded"); }
        public void onFlagChanged(boolean flag) { heard.add(flag ? "opening" : "closed"); }
    };
    private final UrlCallback events = new UrlCallback() {
        public void onUrl(String url) { }
        public void onUrlLoad(String unit, String url, boolean value) { }
        public void onUrlChanged(String unit, boolean value) { }
        public void onUrlStarted(String unit) { heard.add("impression " + unit); }
        public void onUrlFinished(String unit) { heard.add("finished " + unit); }
    };

    /**
     * Tracking paths start with the given name because AdHost.hits is shared by all tests, so each
     * test waits only on its own hits.
     */
    private OverlayActivity show(String name, int closeDelay) throws Exception {
        InterstitialAd2 ad = InterstitialAd2.fromJson(new JSONObject("{\"html\": \"<p>ad</p>\", \"positionX\": 0,"
                + " \"positionY\": 0, \"fullScreen\": 1, \"closeDelay\": " + closeDelay + ","
                + " \"impressionUrls\": [\"" + AdHost.url("/" + name + "/impression") + "\"],"
                + " \"closeTrackingUrls\": [\"" + AdHost.url("/" + name + "/close") + "\"], \"clickTrackingUrls\": []}"));
        WebOverlay overlay = new WebOverlay(app, flags);
        overlay.attachListener(events);
        overlay.initAd(app, name, ad);
        OverlayActivity activity = AdHost.open();
        AdWebView page = AdHost.find(activity, AdWebView.class);
        // what the web view does once the ad's page has finished
        overlay.showPage(page);
        overlay.onPageShown(page);
        return activity;
    }

    @Test
    public void theAdShowsAndItsCloseButtonClosesIt() throws Exception {
        OverlayActivity activity = show("shown", 0);
        AdHost.awaitHit("/shown/impression");
        assertEquals(View.VISIBLE, AdHost.find(activity, AdWebView.class).getVisibility());
        // The order is asserted: opening, then loaded, then the impression for this unit.
        assertEquals(List.of("opening", "loaded", "impression shown"), heard);

        AdHost.find(activity, Button.class).performClick();
        // Runs the main-thread work the click posted before the close hit is awaited.
        shadowOf(Looper.getMainLooper()).idle();

        AdHost.awaitHit("/shown/close");
        assertTrue(activity.isFinishing());
        // Closing adds closed and then finished for the unit, after the earlier events.
        assertEquals(List.of("opening", "loaded", "impression shown", "closed", "finished shown"), heard);
    }

    @Test
    public void theAdsPageFromItsFileBaseGetsNoUniversalAccess() throws Exception {
        AdWebView page = AdHost.find(show("files", 0), AdWebView.class);
        assertTrue(page.getSettings().getJavaScriptEnabled());
        // Scripts stay on while universal access from file URLs stays off.
        assertFalse(page.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void backClosesTheAdOnlyOnceItsCloseDelayHasPassed() throws Exception {
        OverlayActivity activity = show("back", 3);

        // With a close delay of 3, pressing back right after the ad shows leaves the activity
        // open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // Moving the clock forward by the 3-second delay lets the next back press close the ad and
        // send its close hit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        AdHost.awaitHit("/back/close");
    }
}

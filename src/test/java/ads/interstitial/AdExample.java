/*
 * Runs two end-to-end walkthroughs under Robolectric that print each step instead of asserting.
 * Each ad is parsed from JSON and given to a controller along with the two callbacks. initAd
 * starts the activity that AdHost.open then builds, and the test reaches into that activity's view
 * tree, drives the web view client and the player by hand, and waits on the local tracking server
 * for each expected hit. The video walkthrough first runs the asynchronous load, so the clip is in
 * the cache before the controller is built.
 */
package ads.interstitial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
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

import app.pelnetia.earn.Host;
import app.web.AdWebView;
import app.web.SkippableVideoView;
import app.webview.callback.FlagCallback;
import app.webview.callback.UrlCallback;

/**
 * The ad library at work: a web ad from its JSON through WebOverlay, and a video ad with a local
 * clip through VideoAdController, both in OverlayActivity. Where the library stops by itself (its
 * hidden strings), the example says so and then does what the web view would have done.
 * Run: mvn -q -o test -Dtest=AdExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdExample {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Both callbacks only print, so the output shows the order in which the library calls back.
     */
    private final FlagCallback flags = new FlagCallback() {
        public void onFlagsUpdated(String key, boolean first, boolean second) { say("app hears: ad loaded"); }
        public void onFlagChanged(boolean flag) { say("app hears: ad " + (flag ? "opening" : "closed")); }
    };
    private final UrlCallback events = new UrlCallback() {
        public void onUrl(String url) { }
        public void onUrlLoad(String unit, String url, boolean value) { say("app hears: " + unit + " sends the user on to " + url); }
        public void onUrlChanged(String unit, boolean value) { say("app hears: reward on " + unit); }
        public void onUrlStarted(String unit) { say("app hears: impression of " + unit); }
        public void onUrlFinished(String unit) { say("app hears: " + unit + " closed"); }
    };

    @Test
    public void webAd() throws Exception {
        // width and height are both read under the key "" (hidden), so the size goes there
        InterstitialAd2 ad = InterstitialAd2.fromJson(new JSONObject("{\"html\": \"<p>An ad</p>\","
                + " \"\": 300, \"positionX\": 0, \"positionY\": 0, \"fullScreen\": 1, \"maskAlpha\": \"0.6\","
                + " \"impressionUrls\": [\"" + AdHost.url("/web/impression") + "\"],"
                + " \"closeTrackingUrls\": [\"" + AdHost.url("/web/close") + "\"],"
                + " \"clickTrackingUrls\": [\"" + AdHost.url("/web/click") + "\"]}"));
        say("parsed: " + ad.getWidth() + "x" + ad.getHeight() + ", close after " + ad.getCloseDelay() + " s");

        WebOverlay overlay = new WebOverlay(app, flags);
        overlay.attachListener(events);
        // initAd must come before AdHost.open, which builds the activity from the next started
        // intent.
        overlay.initAd(app, "web-unit", ad);
        OverlayActivity activity = AdHost.open();
        AdWebView page = AdHost.find(activity, AdWebView.class);
        say("OverlayActivity shows an AdWebView with the ad's HTML: "
                + shadowOf(page).getLastLoadDataWithBaseURL().data);

        // Fires page started and finished with the base URL last loaded; the printed visibility
        // shows what that alone leaves on screen.
        AdHost.loadPage(page);
        say("page loaded; web view " + visibility(page) + " (page-finished stops at its blank URL prefixes)");

        // Calls directly what the page itself would trigger. idle then runs the main-thread work
        // this posts, and awaitHit waits until the impression path reaches the tracking server.
        overlay.showPage(page);
        overlay.onPageShown(page);
        idle();
        AdHost.awaitHit("/web/impression");
        say("shown as the web view would: web view " + visibility(page) + ", impression tracked");

        // The first Button found in the view tree is taken to be the close button.
        AdHost.find(activity, Button.class).performClick();
        idle();
        AdHost.awaitHit("/web/close");
        say("close button tapped: close tracked, activity finishing " + activity.isFinishing());
    }

    @Test
    public void videoAd() throws Exception {
        InterstitialAd2 ad = InterstitialAd2.fromJson(new JSONObject("{\"\": 300, \"positionX\": 0,"
                + " \"positionY\": 0, \"fullScreen\": 1, \"closeTrackingUrls\": [], \"clickTrackingUrls\": [],"
                + " \"video\": {\"mediaUrl\": \"" + AdExample.class.getResource("/ads/clip.wav") + "\","
                + " \"overlayHtml\": \"<div id=countdown></div>\","
                + " \"mediaStartUrls\": [\"" + AdHost.url("/video/start") + "\"],"
                + " \"mediaProgress25Urls\": [\"" + AdHost.url("/video/25") + "\"],"
                + " \"mediaProgress50Urls\": [\"" + AdHost.url("/video/50") + "\"],"
                + " \"mediaProgress75Urls\": [\"" + AdHost.url("/video/75") + "\"],"
                + " \"mediaEndUrls\": [\"" + AdHost.url("/video/end") + "\"]}}"));
        ad.setStartTime(System.currentTimeMillis()); // the app stamps the ad when it arrives
        final List<String> done = new ArrayList<>();
        // The load callback appends its state, and a non-empty list is the condition given to
        // Host.await, so the load has reported before the placeholder is printed.
        VideoAdController.loadAdAsync(ad, "video-unit", (state, useCache, changed) -> done.add(state), false, false);
        Host.await(() -> !done.isEmpty());
        say("clip downloaded to " + ad.getPlaceholder());
        say("... and the config saved over it (blank file suffix): "
                + AdFileUtil.cacheFile("video-unit", ad, "").getPath().equals(ad.getPlaceholder()));

        VideoAdController controller = new VideoAdController(app, flags);
        controller.attachListener(events);
        controller.initAd(app, "video-unit", ad);
        OverlayActivity activity = AdHost.open();
        SkippableVideoView video = AdHost.find(activity, SkippableVideoView.class);
        AdWebView overlayPage = AdHost.find(activity, AdWebView.class);
        say("OverlayActivity plays " + shadowOf(video).getVideoPath());

        // With a duration of 1000 ms, the quarter marks fall at 250, 500 and 750 ms.
        shadowOf(video).setDuration(1000); // the player reads the clip: one second
        // Fires the prepared listener by hand, as the player would once the clip is read.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        AdHost.loadPage(overlayPage);
        say("overlay page loaded; playing: " + controller.isPlaying() + " (page-finished stops at its blank URL prefixes)");

        controller.showPage(overlayPage);
        controller.onPageShown(overlayPage);
        say("started as the overlay page would; playing: " + controller.isPlaying());
        for (int percent : new int[] {25, 50, 75}) {
            // Seeks 50 ms past each mark: 25 gives 300, 50 gives 550 and 75 gives 800. Advancing
            // the main looper by 500 ms then lets the timed progress check run and send the hit.
            video.seekTo(percent * 10 + 50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            AdHost.awaitHit("/video/" + percent);
            say("at " + video.getCurrentPosition() + " ms tracked " + AdHost.hits);
        }
        // Reports the end of the clip by calling the completion listener directly, with no player
        // passed.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        idle();
        AdHost.awaitHit("/video/end");
        say("clip ended, no end card: activity finishing " + activity.isFinishing());
    }

    /**
     * Anything other than VISIBLE, whether INVISIBLE or GONE, prints as hidden.
     */
    private static String visibility(View view) {
        return view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }

    private static void idle() {
        // Runs the main-thread tasks already due without moving the clock, unlike the idleFor
        // calls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void say(String line) {
        // The prefix marks these lines in the test output.
        System.out.println("[ads] " + line);
    }
}

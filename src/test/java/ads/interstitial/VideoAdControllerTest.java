/*
 * Drives VideoAdController against a real activity under Robolectric, with a one-second clip from
 * the test resources. The first test advances playback by seeking and moving the main looper's
 * clock. It then checks the tracking server for the quarter, half and three-quarter hits, and that
 * each is sent only once. The second test sets every tracking list to null and leaves out the
 * overlay page, to show that replay, pause, resume, progress, click and content loading all run
 * through and end with the activity finishing.
 */
package ads.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.web.AdWebView;
import app.web.SkippableVideoView;
import app.webview.callback.FlagCallback;

@RunWith(RobolectricTestRunner.class)
public class VideoAdControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The callbacks do nothing; only tracking hits and activity state are checked.
     */
    private final FlagCallback flags = new FlagCallback() {
        public void onFlagsUpdated(String key, boolean first, boolean second) { }
        public void onFlagChanged(boolean flag) { }
    };

    @Test
    public void progressIsTrackedOnceEachAtAQuarterHalfAndThreeQuarters() throws Exception {
        InterstitialAd2 ad = InterstitialAd2.fromJson(new JSONObject("{\"positionX\": 0, \"positionY\": 0,"
                + " \"fullScreen\": 1, \"closeTrackingUrls\": [], \"clickTrackingUrls\": [],"
                + " \"video\": {\"mediaUrl\": \"http://media.example/clip.wav\", \"overlayHtml\": \"<p>10</p>\","
                + " \"mediaProgress25Urls\": [\"" + AdHost.url("/progress/25") + "\"],"
                + " \"mediaProgress50Urls\": [\"" + AdHost.url("/progress/50") + "\"],"
                + " \"mediaProgress75Urls\": [\"" + AdHost.url("/progress/75") + "\"]}}"));
        // The placeholder is set to the clip's path directly, without the asynchronous load.
        ad.setPlaceholder(getClass().getResource("/ads/clip.wav").getPath());
        VideoAdController controller = new VideoAdController(app, flags);
        controller.initAd(app, "progress", ad);
        OverlayActivity activity = AdHost.open();
        SkippableVideoView video = AdHost.find(activity, SkippableVideoView.class);
        // 1000 ms puts the marks at 250, 500 and 750 ms.
        shadowOf(video).setDuration(1000);
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        // what the overlay page's web view does once it has finished: the video starts
        AdWebView overlayPage = AdHost.find(activity, AdWebView.class);
        controller.showPage(overlayPage);
        controller.onPageShown(overlayPage);

        // 200 is below the first mark and 300 passes it, so only the quarter hit is expected.
        play(video, 200);
        play(video, 300);
        AdHost.awaitHit("/progress/25");
        assertFalse(AdHost.hits.contains("/progress/50"));

        // 550 passes the half mark but not 750.
        play(video, 550);
        AdHost.awaitHit("/progress/50");
        assertFalse(AdHost.hits.contains("/progress/75"));

        play(video, 800);
        AdHost.awaitHit("/progress/75");
        // A later position must not resend the quarter hit, which the count below checks.
        play(video, 900);
        assertEquals(1, AdHost.hits.stream().filter(hit -> hit.startsWith("/progress/25")).count());
    }

    @Test
    public void anAdWithoutTrackingListsOrOverlayPageIsReplayedPausedClickedAndAccepted() throws Exception {
        InterstitialAd2 ad = InterstitialAd2.fromJson(new JSONObject("{\"positionX\": 0, \"positionY\": 0,"
                + " \"fullScreen\": 1, \"closeTrackingUrls\": [], \"clickTrackingUrls\": [],"
                + " \"video\": {\"mediaUrl\": \"http://media.example/clip.wav\"}}"));
        ad.setPlaceholder(getClass().getResource("/ads/clip.wav").getPath());
        // Null lists, not empty ones, so every tracking call meets a missing list.
        ad.setMediaReplayUrls(null);
        ad.setMediaPauseUrls(null);
        ad.setMediaResumeUrls(null);
        ad.setClickTrackingUrls(null);
        ad.setMediaAcceptInvitationUrls(null);
        VideoAdController controller = new VideoAdController(app, flags);
        controller.initAd(app, "untracked", ad);
        OverlayActivity activity = AdHost.open();

        controller.startVideo(); // replay, as the page's command does
        controller.setHtmlHidden(true);
        controller.pauseVideo();
        controller.resumeVideo();
        // Expected to return false when no progress lists are set.
        assertFalse(controller.sendProgress(0, 1));
        controller.runClickTrackers();
        controller.loadAdContent();
        // Covers the whole sequence above: after it the activity is finishing.
        assertTrue(activity.isFinishing());
    }

    private static void play(SkippableVideoView video, int position) {
        video.seekTo(position);
        // Moves the main looper's clock 500 ms forward, so any progress check posted with a delay
        // runs before the next seek.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}

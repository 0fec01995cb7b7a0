package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the YouTube Android Player API's YouTubeStandalonePlayer (a jar, not served): builds
 * the intent for the YouTube app's standalone player, which resolves only where that app is
 * installed.
 */
public final class YouTubeStandalonePlayer {

    /**
     * Only the video intent is built here; the real class also has createPlaylistIntent and
     * getReturnedInitializationResult.
     */
    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId,
                                           int timeMillis, boolean autoplay, boolean lightboxMode) {
        return new Intent("com.google.android.youtube.api.StandalonePlayerActivity.START")
                .setPackage("com.google.android.youtube")
                .putExtra("video_id", videoId)
                .putExtra("developer_key", developerKey)
                .putExtra("start_time_millis", timeMillis)
                .putExtra("autoplay", autoplay)
                .putExtra("lightbox_mode", lightboxMode)
                .putExtra("app_package", activity.getPackageName());
    }
}

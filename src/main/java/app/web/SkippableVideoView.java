/*
 * A VideoView that saves the playback position when paused so that a later resume seeks back to
 * it. It also holds the ad's skip time, read once at construction, and a MediaPlayer reference
 * that callers set.
 */
package app.web;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import ads.interstitial.InterstitialAd2;
import app.util.StringDecoder;
import com.app.sdk.log.Logger;

public class SkippableVideoView extends VideoView {
    protected MediaPlayer mediaPlayer;
    int lastPausedPosition = 0;
    int skipAllowTime;

    public SkippableVideoView(Context context, InterstitialAd2 ad) {
        super(context);
        this.skipAllowTime = ad.getAllowSkip();
    }

    public int getLastPausedPosition() {
        return lastPausedPosition;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public int getSkipAllowTime() {
        return skipAllowTime;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Resizes the surface to the laid-out bounds after each layout pass.
        getHolder().setSizeFromLayout();
    }

    public void pauseSavingPosition() {
        // The position must be read before pause, and resumeFromSaved seeks back to this value.
        lastPausedPosition = getCurrentPosition();
        Logger.debug("", StringDecoder.decode("") + lastPausedPosition);
        pause();
    }

    public void resumeFromSaved() {
        Logger.debug("", StringDecoder.decode("") + lastPausedPosition);
        // The seek must happen before start so that playback resumes where it paused instead of
        // from the current position.
        seekTo(lastPausedPosition);
        start();
    }

    public void setLastPausedPosition(int lastPausedPosition) {
        this.lastPausedPosition = lastPausedPosition;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void start() {
        super.start();
        Logger.debug("", StringDecoder.decode(""));
    }
}

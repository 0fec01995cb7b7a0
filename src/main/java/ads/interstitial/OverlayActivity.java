/*
 * Launches and hosts a fullscreen, untitled activity in which one of two ad controllers draws
 * itself: a video host or a web overlay. The static launchers store the controller in a static
 * field, clear the other one, and start the activity with the ad's orientation as an intent extra.
 * onCreate then locks the orientation and hands itself to whichever controller is set. Back
 * presses, orientation changes, pause, resume and focus changes are forwarded to that controller,
 * and finishOverlay closes the activity and clears both statics. A launcher must therefore run
 * before onCreate, and a later launch replaces the earlier controller.
 */
package ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import app.util.StringDecoder;
import com.app.sdk.log.Logger;

public class OverlayActivity extends Activity {
    /**
     * Static so the launcher, which has no activity instance, can pass the controller to the
     * instance that onCreate later receives.
     */
    private static VideoAdController host;
    private int orientationMode;
    private static WebOverlay overlay;
    /**
     * Set when the window loses focus, so that onResume does not restart the video while something
     * still covers it; onWindowFocusChanged resumes it once focus returns.
     */
    protected boolean hasLostFocus = false;

    public static boolean startFullscreen(Context context, VideoAdController currentHost, InterstitialAd2 adConfig) {
        // Returns false without starting anything if any argument is null.
        if ((context == null || adConfig == null) || currentHost == null) {
            Logger.error(
                    "", StringDecoder.decode(""));
            return false;
        }

        host = currentHost;
        // Cleared so that attachActivity and the back and orientation handlers address only the
        // video host.
        overlay = null;
        Intent i = new Intent(context, OverlayActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the caller's context may not be an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("", adConfig.getOrientation());
        context.startActivity(i);
        return true;
    }

    private void attachActivity() {
        if (host != null)
            host.attachActivity(this);
        if (overlay != null)
            overlay.attachActivity(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        Logger.info("", StringDecoder.decode(""));
       
        // Back reaches the video host only after playback has stopped and its web view shows, and
        // only if that host allows back. super.onBackPressed is never called, so back alone never
        // finishes this activity.
        if (host != null && !host.isPlaying() && host.isShowingWebView()) {
            if (host.backEnabled)
                host.closeAd(null, true);
        }
        else if (overlay != null && overlay.isPageLoaded() && overlay.backEnabled)
            overlay.closeAd(null, true);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Other orientation values, such as square or undefined, are not forwarded.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (host != null)
                host.onOrientationChanged(newConfig.orientation);
            if (overlay != null)
                overlay.relayout(newConfig.orientation);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launchIntent = getIntent();

        // With no controller stored, for example after finishOverlay has cleared the statics, the
        // activity closes at once.
        if (launchIntent == null || (host == null && overlay == null)) {
            Logger.error("", 
                            new StringBuilder()
                                    .append(StringDecoder.decode(""))
                                    .append(launchIntent)
                                    .toString());
            finish();
        }
        else {
            // The title feature must be requested before any content view is added, which happens
            // later in the controllers' attachActivity.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // A missing extra reads as 0 and so follows the sensor. The sensor-landscape and
            // sensor-portrait constants exist only from Gingerbread, so older releases get a fixed
            // orientation.
            orientationMode = launchIntent.getIntExtra("", 0);

            // 1 locks to landscape, 2 to portrait, anything else follows the sensor
            if (orientationMode == 1)
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else if (orientationMode == 2)
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            // Runs last, so the controllers build their views in a window that is already
            // fullscreen with its orientation set.
            attachActivity();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.info("", StringDecoder.decode(""));
       
        if(host!=null) host.pauseVideo();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.info("", StringDecoder.decode(""));
       
        // If focus is still lost, the resume waits for onWindowFocusChanged.
        if (!hasLostFocus && host!=null)
            host.resumeVideo();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.info(
                "", 
                new StringBuilder()
                        .append(StringDecoder.decode(""))
                        .append(hasFocus)
                        .toString());
       
        if (!hasFocus)
            hasLostFocus = true;
        // Example: a dialog takes focus (flag set), the window regains focus, the flag clears and
        // the video resumes.
        if (hasLostFocus && hasFocus) {
            hasLostFocus = false;
            if (host != null)
                host.resumeVideo();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Clearing the statics makes any later onCreate without a fresh launch finish immediately.
     */
    public void finishOverlay() {
        super.finish();
        host = null;
        overlay = null;
    }

    /**
     * Same as startFullscreen, but for the web overlay, with the video host cleared.
     */
    public static boolean startOverlay(Context context, WebOverlay controller, InterstitialAd2 adConfig) {
        if ((context == null || adConfig == null) || controller == null) {
            Logger.error("", StringDecoder.decode(""));
            return false;
        }

        host = null;
        overlay = controller;
        Intent i = new Intent(context, OverlayActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("", adConfig.getOrientation());
        context.startActivity(i);
        return true;
    }
}

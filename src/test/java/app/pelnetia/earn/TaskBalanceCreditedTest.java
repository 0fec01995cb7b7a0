/*
 * Opens TaskBalanceCredited the way a push's tap would, by its action alone. It then checks that a
 * confetti view was added to the container, that the window still takes touches, and that the
 * wallet button hands over to SplashScreen and closes this screen.
 */
package app.pelnetia.earn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.github.jinatonic.confetti.ConfettiView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/** The task-credited screen, opened by a push's tap. */
@RunWith(RobolectricTestRunner.class)
public class TaskBalanceCreditedTest {

    @Test
    public void confettiFallsOverTheScreenAndTheButtonGoesBackToTheApp() throws Exception {
        Host.start();
        // The rain never stops: frames run only as the clock moves.
        ShadowChoreographer.setPaused(true);
        Intent tap = new Intent("app.pelnetia.earn.TASK_CREDITED");
        // The action must resolve through the manifest to this class, or a tap on the push would
        // open nothing.
        assertEquals(TaskBalanceCredited.class.getName(), tap.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName());
        TaskBalanceCredited activity = Robolectric.buildActivity(TaskBalanceCredited.class, tap).setup().get();
        // 200 ms of looper time lets the steps the screen posted at creation run before its views
        // are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        ViewGroup container = activity.findViewById(R.id.container);
        boolean confetti = false;
        for (int i = 0; i < container.getChildCount(); i++) {
            // Any child of the container may be the confetti; the |= keeps a match found on an
            // earlier child.
            confetti |= container.getChildAt(i) instanceof ConfettiView;
        }
        assertTrue(confetti);
        // The window takes touches, so the button can be pressed.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        activity.findViewById(R.id.walletBtn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
        // Checked after the start, because the one click both opens SplashScreen and closes this
        // screen.
        assertTrue(activity.isFinishing());
    }
}

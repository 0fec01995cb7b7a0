/*
 * Walks the app from its first screen the way a launch would: start() runs SplashScreen, lets the
 * main looper and other threads settle, records the screen with save(), then builds whatever
 * activity that screen started, with the same intent, until a screen starts none. The single test
 * checks where that chain ends when nothing is stored. NATIVE graphics mode is what lets save()
 * draw real pixels instead of blank bitmaps.
 */
package app.pelnetia.earn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: does the host's part, starts the replacement server, launches SplashScreen and
 * follows each activity it starts, printing each screen's name and saving a PNG of it under
 * target/screens/. Run alone with: mvn -B test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    static Activity start(Intent intent) throws Exception {
        Host.start();
        Activity activity = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
        for (int screen = 1; ; screen++) {
            // Give the server's answers and the screen's delayed steps time to arrive.
            for (int i = 0; i < 50; i++) {
                // Each of the 50 rounds moves the looper clock 100 ms and sleeps 20 ms of real
                // time, so a screen gets 5 s of posted work and about 1 s for other threads to
                // post theirs.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            System.out.println("Screen " + screen + ": " + activity.getClass().getSimpleName());
            save(activity, screen);
            // getNextStartedActivity also removes the intent it returns, so each screen's start is
            // seen once; null ends the walk and returns this last screen.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                return activity;
            }
            // The class comes from the started intent's component, and that intent is handed on so
            // its extras reach the next screen.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void save(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Before layout the decor view can measure 0 by 0, and createBitmap rejects a zero size,
        // so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Files are named by step and class, as in 1-SplashScreen.png, so the screens sort in the
        // order they were reached.
        try (FileOutputStream out = new FileOutputStream(new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void withNothingStoredTheStartReachesTheOnboardingSlides() throws Exception {
        assertEquals(WelcomeActivity.class, start(new Intent(Intent.ACTION_MAIN)).getClass());
    }
}

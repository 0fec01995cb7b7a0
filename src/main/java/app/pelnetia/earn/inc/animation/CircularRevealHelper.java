/*
 * Plays a circular reveal on a view, growing when an activity opens and shrinking before it
 * closes, centred on a point passed as two int intent extras. The constructor stores that point
 * and calls revealAt after the view's first layout. hideWithReveal reuses the stored point and
 * finishes the activity when its animation ends. Below Lollipop, revealAt and hideWithReveal
 * finish the activity instead of animating.
 */
package app.pelnetia.earn.inc.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;

public class CircularRevealHelper {

    private Activity activity;
    private final View view;

    private int revealX;
    private int revealY;

    public CircularRevealHelper(View view, Intent intent, Activity activity) {
        this.view = view;
        this.activity = activity;

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                && intent.hasExtra("EXTRA_CIRCULAR_REVEAL_X")
                && intent.hasExtra("EXTRA_CIRCULAR_REVEAL_Y")) {

            // Hidden until the first layout so the view is not drawn before the reveal starts.
            view.setVisibility(View.INVISIBLE);

            revealX = intent.getIntExtra("EXTRA_CIRCULAR_REVEAL_X", 0);
            revealY = intent.getIntExtra("EXTRA_CIRCULAR_REVEAL_Y", 0);

            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                // Waits for layout because the view's width and height are 0 until then, which
                // would give a reveal radius of 0.
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        revealAt(revealX, revealY);
                        // Removing the listener keeps later layout passes from starting the reveal
                        // again.
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void revealAt(int revealX, int revealY){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The halves use integer division before hypot; for example, a 1080×1920 view gives
            // hypot(540, 960) ≈ 1101.5.
            float finalRadius = (float) Math.hypot(view.getWidth() / 2, view.getHeight() / 2);

            Animator circularReveal = ViewAnimationUtils.createCircularReveal(view, revealX, revealY, 0, finalRadius);
            circularReveal.setDuration(300);
            circularReveal.setInterpolator(new AccelerateInterpolator());

            view.setVisibility(View.VISIBLE);
            circularReveal.start();
        } else {
            activity.finish();
        }
    }

    public void hideWithReveal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            activity.finish();
            return;
        }

        float finalRadius = (float) Math.hypot(view.getWidth() / 2, view.getHeight() / 2);

        // Shrinks from finalRadius to 0 around the stored point, which stays 0,0 if the
        // constructor found no extras.
        Animator circularReveal = ViewAnimationUtils.createCircularReveal(view, revealX, revealY, finalRadius, 0);
        circularReveal.setDuration(300);

        circularReveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
                activity.finish();
                // Passing 0, 0 suppresses the default window transition after finish.
                activity.overridePendingTransition(0, 0);
            }
        });
        circularReveal.start();
    }
}

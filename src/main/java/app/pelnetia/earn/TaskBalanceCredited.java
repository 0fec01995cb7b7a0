/*
 * Celebration screen that turns off window dimming, wires a wallet button and plays confetti over
 * the container once it is laid out. The wallet button starts SplashScreen, which reruns startup
 * routing, and closes this screen.
 */
package app.pelnetia.earn;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;

public class TaskBalanceCredited extends AppCompatActivity {
    MaterialCardView walletButton;
    FrameLayout container;

    /**
     * Play the confetti animations over the container.
     */
    void animateConfetti(){

        // One burst from the container's centre plus rain that keeps falling while the screen is
        // open, both in the theme colours.
        com.github.jinatonic.confetti.CommonConfetti.explosion(container, container.getWidth()/2, container.getHeight()/2, app.pelnetia.earn.inc.AppUtils.getThemeColors(this))
                .oneShot();

        com.github.jinatonic.confetti.CommonConfetti.rainingConfetti(container, app.pelnetia.earn.inc.AppUtils.getThemeColors(getApplicationContext()))
                .infinite();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.0f;
        getWindow().setAttributes(params);

        setContentView(R.layout.activity_task_balance_credited);

        walletButton = findViewById(R.id.walletBtn);
        walletButton.setOnClickListener(view -> {
            startActivity(new Intent(TaskBalanceCredited.this, SplashScreen.class));
            finish();
        });
        container = findViewById(R.id.container);

        // Posted so it runs after layout, when getWidth and getHeight are no longer 0 and the
        // burst can be centred.
        container.post(this::animateConfetti);

    }
}

/*
 * First-run intro pager with login and register entry points. onCreate lets the layout draw under
 * the status bar and logs an install event and a Firebase view event. It then sets up a ViewPager
 * over eight slide layouts, and updateDots mirrors the current page in a row of dots. Both buttons
 * go through openAuthScreen, which marks the first launch as done in WelcomePrefs, opens
 * LoginActivity with an "open" extra naming the screen, and logs which screen was chosen.
 */
package app.pelnetia.earn;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.pelnetia.earn.inc.PostbackAnalytics;
import app.pelnetia.earn.inc.WelcomePrefs;

import com.google.android.material.card.MaterialCardView;
import com.google.firebase.analytics.FirebaseAnalytics;

public class WelcomeActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private MyViewPagerAdapter myViewPagerAdapter;
    private LinearLayout dotsLayout;
    /**
     * The array order sets the page order, and its length sets both the page count and the number
     * of dots.
     */
    private int[] slideLayouts;
    private FirebaseAnalytics analytics;
    private WelcomePrefs prefs;
    private MaterialCardView loginLink;
    private void applyWindowFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // making notification bar transparent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Layout-stable plus layout-fullscreen lets the content extend under the status bar
            // while keeping insets stable.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Sent on every onCreate, including when the activity is recreated, not only on the first
        // launch.
        PostbackAnalytics.getInstance(this).trackEvent("install");
        setContentView(R.layout.activity_welcome);
        loginLink = findViewById(R.id.loginLink);
        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAuthScreen(view, "login");
            }
        });
        prefs = new WelcomePrefs(this);
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putInt("view", 1);
        analytics.logEvent("WelcomeActivity", params);

        viewPager = findViewById(R.id.view_pager);
        dotsLayout = findViewById(R.id.layoutDots);
        slideLayouts = new int[]{
                R.layout.welcome_slide1,
                R.layout.welcome_slide2,
                R.layout.welcome_slide4,
                R.layout.welcome_slide5,
                R.layout.welcome_slide6,
                R.layout.welcome_slide7,
                R.layout.welcome_slide8,
                R.layout.welcome_slide9
        };
        // adding bottom dots
        updateDots(0);
        // let the window draw the system bar backgrounds
        applyWindowFlags();
        myViewPagerAdapter = new MyViewPagerAdapter();
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(pageListener);
        MaterialCardView registerLink = findViewById(R.id.registerLink);
        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAuthScreen(view, "register");
            }
        });
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    /**
     * Rebuilds every dot on each call instead of recolouring them. For example, currentPage 2 out
     * of 8 slides leaves the third dot active and the other seven inactive.
     */
    private void updateDots(int currentPage) {
        TextView[] dots = new TextView[slideLayouts.length];
        int colorsActive = getResources().getColor(R.color.dot_active);
        int colorsInactive = getResources().getColor(R.color.dot_inactive);
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(colorsInactive);
            dotsLayout.addView(dots[i]);
        }
        // The guard skips the highlight when there are no slides; a currentPage past the last
        // slide would still throw.
        if (dots.length > 0)
            dots[currentPage].setTextColor(colorsActive);
    }
    //  viewpager change listener
    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            updateDots(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    };
    /**
     * The tapped view is the origin of the transition animation. A null who falls back to "Login",
     * while the two callers here pass "login" or "register".
     */
    private void openAuthScreen(View view, String who) {
        // The first-launch flag is cleared before navigating, so it is recorded even if the user
        // backs out of the login screen.
        prefs.setFirstTimeLaunch(false);
        Bundle params = new Bundle();
        if (who == null) {
            who = "Login";
        }
        Intent i = new Intent(WelcomeActivity.this, LoginActivity.class);
        i.putExtra("open",who);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The thumbnail is a bitmap the size of the tapped view, filled with a single colour.
            // The scale-up animation grows it from the view's top-left corner, which is why both
            // offsets are 0.
            Bitmap screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            screenshot.eraseColor(Color.parseColor("#308cf8"));
            ActivityOptions options = ActivityOptions.makeThumbnailScaleUpAnimation(view, screenshot, 0, 0);
            startActivity(i, options.toBundle());
        } else {
            startActivity(i);
        }
        // The choice is logged after the activity starts, under the same "open" key used for the
        // intent extra.
        params.putString("open", who);
        analytics.logEvent("WelcomeActivity_action", params);
    }

    /**
     * View pager adapter
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private LayoutInflater layoutInflater;
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is inflated from slideLayouts at its position and attached to the
            // container.
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = layoutInflater.inflate(slideLayouts[position], container, false);
            // The pager needs the view added and returned. isViewFromObject then matches the
            // returned object to the view by identity.
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return slideLayouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page's view when the pager drops that position, so pages far from the
            // current one are inflated again later.
            View view = (View) object;
            container.removeView(view);
        }
    }
}

/*
 * Runs a web game inside a WebView behind a loading screen that fades out only once the page has
 * loaded and the ad wait is over. Two flags gate that fade: pageReady, set by the page client, and
 * adReady, set by the banner listener or a 15-second fallback timer. Whichever side finishes last
 * triggers the fade. The page calls back through a JavaScript bridge named "Android": reward posts
 * a coin grant to the server and then refreshes the ticker balance, setColor tints the action bar
 * and status bar, and showInterstitial shows a preloaded full-screen ad. Links to any other host
 * open outside the WebView.
 */
package app.pelnetia.earn;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.model.Game;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.robinhood.ticker.TickerView;
import com.robinhood.ticker.TickerUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GameWebView extends AppCompatActivity {
    /**
     * Loaded once in initAds and reloaded after every close, so that showInterstitial finds a
     * ready ad whenever one could be fetched.
     */
    private InterstitialAd interstitialAd;
    /**
     * Parent for the reward confetti; grantReward centres the burst on its current width and
     * height.
     */
    FrameLayout container;
    private Game game;
    /**
     * Wallet balance ticker; it shows "..." while refreshBalance waits, and a tap fetches the
     * balance again.
     */
    private TickerView balanceView;
    private WebView webView;
    private ActionBar actionBar;
    private ConstraintLayout loadingScreen;
    private ConstraintLayout errorScreen;
    private TextView errorText;
    private TextView loadingText;
    private TextView skipButton;
    private TextView refreshButton;
    /**
     * Read from LoginSession in onCreate before any request is made; it is appended to the game
     * URL and to both server URLs.
     */
    private String loginKey;

    private AdView bannerAd;
    /**
     * Becomes true when the banner countdown ends, when the banner fails, or when the 15-second
     * fallback fires with no banner; until then Skip only shows a toast.
     */
    private boolean adReady = false;
    /**
     * Reset to false on every page start and set to true on page finish, so a reload closes the
     * gate again.
     */
    private boolean pageReady = false;
    /**
     * Follows the same history-first rule as onKeyDown, so Back steps through game pages before it
     * leaves the activity.
     */
    @Override
    public void onBackPressed() {
        // Check if there is history to go back to
        if (webView.canGoBack()) {
            webView.goBack(); // Navigate back in the WebView history
        } else {
            super.onBackPressed(); // No more history, exit the activity
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; requesting them after content
        // is set throws.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        setContentView(R.layout.activity_game_web_view);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        // Get a support ActionBar corresponding to this toolbar

        actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        balanceView = findViewById(R.id.WalletTotalBalance);
        // Limiting the ticker to digits lets it roll each digit when the balance text changes.
        balanceView.setCharacterLists(TickerUtils.provideNumberList());
        balanceView.setOnClickListener(v-> refreshBalance());

        MobileAds.initialize(this,    getString(R.string.admob_app_id));

        LoginSession loginSession = new LoginSession(this);
        // loginKey must be set before refreshBalance, because refreshBalance builds its URL from
        // it.
        loginKey = loginSession.getPrivateKey();
        refreshBalance();


        container = findViewById(R.id.container);
        skipButton = findViewById(R.id.skipBtn);
        loadingText = findViewById(R.id.gameLoadingText);
        errorText = findViewById(R.id.gameErrorText);
        refreshButton = findViewById(R.id.refreshBtn);


        // Skip does not check pageReady, so once adReady is true a tap fades the loading screen
        // even while the page is still loading.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(adReady) {
                    toggleLoadingScreen(false);
                } else {
                    Toast.makeText(GameWebView.this, "Ad Loading...", Toast.LENGTH_SHORT).show();
                }
            }
        });
        webView = findViewById(R.id.webView);

        // Reloading fires onPageStarted again, which hides the error screen and resets pageReady.
        refreshButton.setOnClickListener(v -> webView.reload());

        loadingScreen = findViewById(R.id.gameLoadingScreen);

        errorScreen = findViewById(R.id.errorScreen);


        AdView adView = findViewById(R.id.adView2);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Cleared before the fallback timer starts, so the timer can tell whether the banner
        // listener reported a load in the meantime.
        adLoaded = false;
        // Fallback for a banner that never loads. For example, if the banner loads at 3 s, its own
        // countdown sets adReady at 8 s, and at 15 s this timer sees adLoaded is true and does
        // nothing.
        new CountDownTimer(15000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if(!adLoaded){
                    adReady = true;
                    Toast.makeText(getApplicationContext(), "Click on Skip Button",
                            Toast.LENGTH_SHORT).show();
                    if(pageReady){
                        toggleLoadingScreen(false);
                    }
                }
            }
        }.start();
        // bannerAd must be assigned before initAds attaches its listener.
        // toggleLoadingScreen(true) also requests a banner, and loadGame runs last, after webView
        // is found.
        bannerAd = findViewById(R.id.adView);
        initAds();
        toggleLoadingScreen(true);
        loadGame();
    }

    /**
     * Returning true consumes the Back key. When there is no history, default handling takes over
     * and leads to onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void loadGameUrl(String url) {

         // appendQueryParameter encodes the key and keeps the existing query, so "…/play?id=5"
         // becomes "…/play?id=5&loginKey=<key>".
         Uri uri = Uri.parse(url)
                    .buildUpon()
                    .appendQueryParameter("loginKey", loginKey)
                    .build();
        webView.loadUrl(uri.toString());

        // Page scripts reach the JsBridge as window.Android; only its methods marked
        // @JavascriptInterface can be called.
        webView.addJavascriptInterface(new JsBridge(this), "Android");

        // Routes page lifecycle events into pageReady and the error screen.
        webView.setWebViewClient(new GameWebClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setSupportZoom(false);
        // With LOAD_NO_CACHE every load, including the Refresh button's reload, fetches the game
        // from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    /**
     * Set by the banner listener's onAdLoaded and read only by the 15-second fallback timer.
     */
    private boolean adLoaded;

    public void initAds() {
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adLoaded = true;
                // Five-second countdown after the banner loads. Integer division gives the label,
                // for example 4999/1000 = 4 shows "Skip in 4s". The finish step sets adReady and
                // fades the screen if the page is ready.
                new CountDownTimer(5000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        skipButton.setText("Skip in "+millisUntilFinished/1000+"s");
                    }

                    public void onFinish() {
                        skipButton.setText("Skip");
                        adReady = true;
                        if(pageReady){
                            toggleLoadingScreen(false);
                        }
                    }
                }.start();
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adReady = true;
                toggleLoadingScreen(false);
                skipButton.setText("Skip");
            }
            @Override
            public void onAdOpened() {
            }
            @Override
            public void onAdLeftApplication() {
            }
            @Override
            public void onAdClosed() {
            }
            @Override
            public void onAdClicked() {

            }
        });
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(this.getResources().getString(R.string.admob_gameview_interstitial));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // Loading a new ad on close keeps the next interstitial ready for the bridge's
        // showInterstitial.
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
        });
        showAd("interstitial");
    }

    /**
     * Only "interstitial" is recognised; any other value does nothing.
     */
    public void showAd(String adType) {
        switch (adType) {
            case "interstitial":
                interstitialAd.show();
                break;
        }
    }

    /**
     * WebView calls these methods on its own background thread, so each one posts its work through
     * runOnUiThread before touching views or ads.
     */
    public class JsBridge {
        JsBridge(Context context) {

        }

        @JavascriptInterface
        public void reward(String game, int  amount) {
            runOnUiThread(() -> {
                grantReward(game, amount);
            });
        }

        @JavascriptInterface
        public void setColor(String color, String transparentStatusBar) {
            // Color.parseColor accepts values such as "#FF5722". An unparseable string throws, the
            // catch below absorbs it, and the bar colours stay as they were.
            runOnUiThread(() -> {
                try{
                    app.pelnetia.earn.GameWebView.this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
                    // Status-bar colour needs API 21; on older devices only the action bar is
                    // tinted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Window window = GameWebView.this.getWindow();

                        // clear FLAG_TRANSLUCENT_STATUS flag:
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                        // finally change the color
                        window.setStatusBarColor(Color.parseColor(color));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        @JavascriptInterface
        public void showInterstitial() {
            runOnUiThread(() -> {
                // Shows nothing if the ad is not loaded yet; onAdClosed reloads it after each
                // show.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            });
        }
    }
    /**
     * Posts field=balance with loginKey in the URL. A reply like
     * {"status":200,"data":{"balance":"1250"}} puts "1250" on the ticker. Any other status or a
     * parse failure leaves "..." showing. Network errors go only to Crashlytics.
     */
    public void refreshBalance() {
        balanceView.setText("...");
        final String URL = "https://rewards.example/ajax/user.php?__nonce=YOUR_API_NONCE&loginKey=" + loginKey;

        final Map<String, String> vars = new HashMap<>();
        vars.put("field", "balance");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            int statusCode = jsonResponse.getInt("status");
                            if (statusCode == 200) {
                                JSONObject data = jsonResponse.getJSONObject("data");
                                balanceView.setText(data.getString("balance"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Crashlytics.logException(error);
                    }
                }) {

            // Form parameters sent with the request
            @Override
            protected Map<String, String> getParams() {

                return vars;
            }

        };

// Add the request to the request queue
        RequestManager.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }


    /**
     * Reads the Game parcel from the "game" extra. If its URL is empty, no page loads and the
     * title stays unchanged.
     */
    private void loadGame() {
        game = getIntent().getParcelableExtra("game");
        if (!TextUtils.isEmpty(game.getUrl())) {
            loadGameUrl(game.getUrl());
            if (actionBar != null) {
                actionBar.setTitle(game.getTitle());
            }
        }
    }

    /**
     * Fires confetti at once, before the server answers, then posts the grant. After any parsed
     * reply, whether status 200 with "msg" or another status with "err", it toasts the message and
     * refreshes the balance. A parse or network failure shows the generic server error and does
     * not refresh.
     */
    public void grantReward(String game, int coins) {
        int[] colors = {Color.WHITE, getResources().getColor(R.color.colorPrimaryLight), getResources().getColor(R.color.GradientPrimary), getResources().getColor(R.color.GradientPrimaryDark)};
        com.github.jinatonic.confetti.CommonConfetti.explosion(container, container.getWidth()/2, container.getHeight()/2, colors).oneShot();

        final String URL = "https://rewards.example/ajax/addReward.php?__nonce=YOUR_API_NONCE&loginKey=" + loginKey;
        // Post params to be sent to the server
        final Map<String, String> vars = new HashMap<>();
        // String concatenation sends the coin count as decimal text, for example 50 becomes "50".
        vars.put("amount", coins+"");
        vars.put("hash", "YOUR_REWARD_HASH");
        vars.put("game", game);
        vars.put("device", "android");
        vars.put("app_version", getString(R.string.version));

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            int statusCode = jsonResponse.getInt("status");
                            if (statusCode == 200) {
                                String message = jsonResponse.getString("msg");
                                Toast.makeText(getApplicationContext(), message,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                String message = jsonResponse.getString("err");
                                Toast.makeText(getApplicationContext(), message,
                                        Toast.LENGTH_LONG).show();
                            }

                            refreshBalance();

                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.error_server),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), getString(R.string.error_server),
                                Toast.LENGTH_LONG).show();
                    }
                }) {
            // Send some request headers
            @Override
            public Map<String, String> getHeaders() {
                // The form content type tells the server to read getParams as URL-encoded form
                // fields.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            // Form parameters sent with the request
            @Override
            protected Map<String, String> getParams() {

                return vars;
            }

        };

// Add the request to the request queue
        RequestManager.getInstance(getApplicationContext()).addToRequestQueueWithRetry(stringRequest, 0);
    }
    /**
     * Passes a null message, which clears the loading text as the screen is shown or hidden.
     */
    private void toggleLoadingScreen(boolean show) {
        updateLoadingScreen(null, show);
    }
    /**
     * Fades the loading screen over 500 ms. Hiding runs alpha from 1 to 0 and then sets GONE so
     * the screen stops covering the WebView. Showing sets VISIBLE first so the fade-in can be
     * seen, and requests a new banner each time.
     */
    private void updateLoadingScreen(String message, boolean show) {
        loadingText.setText(message);
        if (show == false) {
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0f);
            valueAnimator.setDuration(500);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    loadingScreen.setAlpha((Float) valueAnimator.getAnimatedValue());
                    // The last frame of ofFloat(1f, 0f) evaluates to exactly 0, so this exact
                    // comparison is reached once, on the final update.
                    if ((float) valueAnimator.getAnimatedValue() == 0) {
                        loadingScreen.setVisibility(View.GONE);
                    }
                }
            });
            valueAnimator.start();
        } else {
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
            valueAnimator.setDuration(500);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    loadingScreen.setAlpha((Float) valueAnimator.getAnimatedValue());
                    if ((float) valueAnimator.getAnimatedValue() == 1) {
                    }
                }
            });
            loadingScreen.setVisibility(View.VISIBLE);
            valueAnimator.start();
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAd.loadAd(adRequest);
        }
    }
    private class GameWebClient extends WebViewClient {

        /**
         * Overlays the error screen with text in the form "Error <code>: <description>"; the
         * WebView itself is left as it is.
         */
        private void showError(WebView view, int errorCode, String description, Uri failedUri) {
            errorScreen.setVisibility(View.VISIBLE);
            errorText.setText("Error "+errorCode+": "+description);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loadingText.setText("Game is ready!");
            pageReady = true;
            errorScreen.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // INVISIBLE keeps the WebView's layout in place while it is hidden during loading.
            view.setVisibility(View.INVISIBLE);
            loadingText.setText("Game is Loading...");
            errorScreen.setVisibility(View.GONE);
            pageReady = false;
        }
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Uri failedUri = request.getUrl();
            // A failed image or ad inside the page leaves the game playable.
            if (request.isForMainFrame()) {
                showError(view, error.getErrorCode(), error.getDescription().toString(), failedUri);
            }
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String host = Uri.parse(url).getHost();
            if ("rewards.example".equals(host)) {
                return false;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

        }

        /**
         * This deprecated overload is called by older platform versions and shows every error it
         * receives, with no main-frame filter.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Uri failedUri = Uri.parse(failingUrl);
            showError(view, errorCode, description, failedUri);
        }

    }

}

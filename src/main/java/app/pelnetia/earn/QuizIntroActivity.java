/*
 * Shows a quiz's details before the player joins and decides whether the player can start it now
 * or must first earn coins. onCreate reads the quiz and the coin balance from the launching
 * intent, then updateQuizViews fills the views and picks the start state or the watch-video state
 * by comparing the balance with the fee. A rewarded video raises the local balance in
 * onUserEarnedReward; when the ad closes, onRewardedAdClosed redraws the views and preloads
 * another ad. Joining posts to the server through Volley and, on status 200, returns the quiz with
 * its participate id as RESULT_OK. The earn-free-coin button returns result code 3, and back
 * returns RESULT_CANCELED. The prize area opens a rank breakup dialog loaded from the server,
 * together with an interstitial ad.
 */
package app.pelnetia.earn;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.bonus.DashboardFragment;
import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.PostbackAnalytics;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.animation.CircularRevealHelper;
import app.pelnetia.earn.inc.helper.RankBreakupAdapter;
import app.pelnetia.earn.inc.layout.buttonWithTopIcon;
import app.pelnetia.earn.inc.model.Quiz;
import app.pelnetia.earn.inc.model.RankBreakup;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import io.github.florent37.shapeofview.shapes.RoundRectView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.material.card.MaterialCardView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizIntroActivity extends AppCompatActivity {

    /**
     * Replaced in onCreate by the quiz parsed from the "quiz" extra; without that extra it stays
     * an empty Quiz, and every view reads from it.
     */
    Quiz quiz;
    LoginSession sessionManager;
    /**
     * Starts as the "coin" extra (0 if it is missing) and is raised locally by earned rewards;
     * updateQuizViews compares it with the fee to choose between the start and watch-video states.
     */
    int coinBalance;

    Gson gson;

    ImageView thumbnail;
    TextView title, liveText, prize, totalCoins, participatePrompt, entreeFee, promptEntreeFee, coinsNeededText, winnerAnnouncement;
    MaterialCardView startQuizButton, watchVideoButton, startQuizAltButton, watchVideoAltButton;
    private TextView watchVideoText, watchVideoAltText;
    MaterialCardView prizeMoneyContainer;
    MaterialCardView coinsNeededCard;
    private TextView rankBreakupButton;
    View rankBreakupView;
    private AlertDialog rankBreakupDialog;

    /**
     * Set to 10 in onCreate and used only to estimate how many videos cover the missing fee.
     */
    float coinsPerVideo;
    CircularRevealHelper layoutHelper;
    buttonWithTopIcon earnFreeCoinButton;
    ProgressBar progressBar;
    private FrameLayout earnCoinContainer;
    private DashboardFragment earnCoinFragment;
    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;
    /**
     * showInterstitialOnLoad makes the next loaded interstitial show at once, and rewardRequested
     * makes the next loaded rewarded ad show. Each is set by a user action and cleared when its ad
     * opens.
     */
    private boolean showInterstitialOnLoad, rewardRequested;
    RewardedAdCallback rewardedAdCallback = new RewardedAdCallback() {
        @Override
        public void onRewardedAdOpened() {
            rewardRequested = false;
        }

        @Override
        public void onRewardedAdClosed() {
            // The balance was already raised in onUserEarnedReward, so this redraw shows the new
            // total and can switch the screen to the start state. The coin text then grows to
            // double size over 300 ms and shrinks back after 700 ms as a visual cue.
            updateQuizViews();
            animateScale(totalCoins, 1, 2,300);
            new Handler().postDelayed(()->animateScale(totalCoins, 2, 1,300), 700);
            // Preloads the next video so the following tap can show it sooner. A shown RewardedAd
            // cannot load again, so the next one is a new object with the same unit and user id.
            rewardedAd = new RewardedAd(QuizIntroActivity.this, getString(R.string.video_reward_ad_placement_quiz_intro_watch_video));
            rewardedAd.setServerSideVerificationOptions(new ServerSideVerificationOptions.Builder()
                    .setUserId(new UserDataStore(QuizIntroActivity.this).getUsername()).build());
            loadRewardedAd();
        }
        @Override
        public void onRewardedAdFailedToShow(int errorCode) {}
        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            // Only the local balance changes here; the amount is whatever the ad's reward item
            // reports.
            coinBalance += rewardItem.getAmount();
        }
    };
    RewardedAdLoadCallback rewardedAdLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onRewardedAdFailedToLoad(int errorCode) {
            // Every failed load shows this toast, including a background preload that the user did
            // not ask for.
            showToast("We're unable to serve you video ad right now! Try again later.");
        }

        @Override
        public void onRewardedAdLoaded() {
            // The ad shows only when a watch-video tap asked for it; preloads from updateQuizViews
            // or onRewardedAdClosed just stay loaded.
            if (rewardRequested)
                rewardedAd.show(QuizIntroActivity.this, rewardedAdCallback);
        }
    };


    @Override
    public void onBackPressed() {
        // Plays the reveal helper's hide animation, then reports RESULT_CANCELED with an empty
        // intent.
        layoutHelper.hideWithReveal();
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_intro);

        gson = new Gson();
        quiz = new Quiz();
        Intent intent = getIntent();
        // Gson builds the Quiz from the JSON string extra, replacing the empty default created
        // above.
        if (intent.hasExtra("quiz")) quiz = gson.fromJson(intent.getStringExtra("quiz"), Quiz.class);
        coinsPerVideo = 10;
        coinBalance = intent.getIntExtra("coin", 0);

        RelativeLayout rootLayout = findViewById(R.id.root_layout);
        // The helper receives the root layout and the launching intent; onBackPressed later calls
        // its hideWithReveal.
        layoutHelper = new CircularRevealHelper(rootLayout, intent, this);

        sessionManager = new LoginSession(this);

        thumbnail = findViewById(R.id.thumbnail);
        title = findViewById(R.id.title);
        liveText = findViewById(R.id.liveText);
        prize = findViewById(R.id.prize);
        totalCoins = findViewById(R.id.total_coins);
        participatePrompt = findViewById(R.id.participate_prompt);
        progressBar = findViewById(R.id.progressBar);
        startQuizButton = findViewById(R.id.startQuizBtn);
        startQuizAltButton = findViewById(R.id.startQuizBtn1);
        watchVideoButton = findViewById(R.id.watchVideoBtn);
        watchVideoAltButton = findViewById(R.id.watchVideoBtn1);
        watchVideoAltText = findViewById(R.id.watchVideoBtn1Text);
        watchVideoText = findViewById(R.id.watchVideoBtnText);
        duration = findViewById(R.id.duration);
        entreeFee = findViewById(R.id.entree_fee);
        prizeMoneyContainer = findViewById(R.id.prizeMoneyContainer);
        earnCoinContainer = findViewById(R.id.earnCoinFragment);

        earnFreeCoinButton = findViewById(R.id.earnFreeCoinBtn);
        // Returns to the caller with result code 3 and the quiz JSON instead of joining.
        earnFreeCoinButton.setOnClickListener(v -> finishWithEarnFreeCoin());

        // Both are hidden before the request so a second tap cannot send another join while the
        // first is in flight.
        startQuizButton.setOnClickListener(v-> {
            startQuizButton.setVisibility(View.GONE);
            startQuizAltButton.setVisibility(View.GONE);
            showToast(getResources().getString(R.string.prompt_processing));
            joinQuiz();
        });
        // Only this button is hidden here; showLoadingState, called at the start of joinQuiz,
        // hides the main start and video buttons.
        startQuizAltButton.setOnClickListener(v-> {
            startQuizAltButton.setVisibility(View.GONE);
            showToast(getResources().getString(R.string.prompt_processing));
            joinQuiz();
        });

        watchVideoButton.setOnClickListener(v-> {
            // The flag is set before loading so that onRewardedAdLoaded shows the ad as soon as it
            // arrives.
            rewardRequested = true;
            loadRewardedAd();
        });
        watchVideoAltButton.setOnClickListener(v-> {
            rewardRequested = true;
            loadRewardedAd();
        });

        promptEntreeFee = findViewById(R.id.prompt_entree_fee);
        rankBreakupButton = findViewById(R.id.rankBreakupBtn);
        rankBreakupButton.setPaintFlags(rankBreakupButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        rankBreakupButton.setOnClickListener(v -> openRankBreakup());
        prizeMoneyContainer.setOnClickListener(v-> openRankBreakup());

        // The embedded fragment gets the session's login key and the place name "quizIntro". Its
        // container is shown by the watch-video state and hidden by the start state.
        earnCoinFragment = DashboardFragment.newInstance(sessionManager.getPrivateKey());
        earnCoinFragment.setPlace("quizIntro");
        coinsNeededCard = findViewById(R.id.coins_needed);
        coinsNeededText = findViewById(R.id.coins_needed_text);
        earnCoinContainer.removeAllViews();
        winnerAnnouncement = findViewById(R.id.winner_announcement);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.earnCoinFragment, earnCoinFragment);
        transaction.commit();

        // Initializes the ads SDK before the rewarded and interstitial ads below are built.
        MobileAds.initialize(this, getString(R.string.admob_app_id));

        // updateQuizViews, called next, immediately replaces the loading state with the start or
        // watch-video state. At that point rewardedAd is still null, so the preload in its
        // watch-video branch is skipped on this first pass.
        showLoadingState(true);
        updateQuizViews();
        UserDataStore userDataStore = new UserDataStore(this);

        rewardedAd = new RewardedAd(this, getString(R.string.video_reward_ad_placement_quiz_intro_watch_video));
        ServerSideVerificationOptions.Builder option = new ServerSideVerificationOptions.Builder();
        option.setUserId(userDataStore.getUsername());
        rewardedAd.setServerSideVerificationOptions(option.build());

        showInterstitialOnLoad = false;
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_rank_breakup_interstitial));
        // After each close a fresh interstitial is loaded. A finished load shows the ad only when
        // showInterstitial asked for one that was not ready yet.
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }

            @Override
            public void onAdLoaded() {
                if (showInterstitialOnLoad) interstitialAd.show();
            }

            @Override
            public void onAdOpened() {
                showInterstitialOnLoad = false;
            }
        });
        // Preloads the interstitial so that opening the rank breakup can usually show it at once.
        loadInterstitialAd();
    }

    void loadRewardedAd() {
        // Every load uses the shared callback, so whether the ad shows when it arrives depends
        // only on rewardRequested.
        rewardedAd.loadAd(new AdRequest.Builder().build(), rewardedAdLoadCallback);
        // Shown on every call, including background preloads.
        showToast(getString(R.string.loading));
    }

    void showEarnCoinContainer() {
        earnCoinContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Result code 3 is a custom code, separate from RESULT_OK and RESULT_CANCELED; the caller also
     * gets the quiz JSON back.
     */
    void finishWithEarnFreeCoin() {
        Intent intent = new Intent();
        intent.putExtra("quiz", gson.toJson(quiz));
        setResult(3, intent);
        finish();
    }

    void loadInterstitialAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Redraws every quiz view from quiz and coinBalance. It runs in onCreate and after each
     * rewarded video closes, so the chosen state always follows the current balance.
     */
    void updateQuizViews() {
        if (!TextUtils.isEmpty(quiz.getThumbnail())) {
            // Volley's image loader delivers the bitmap through onResponse; on an error the image
            // view is left as it was.
            RequestManager.getInstance(this).getImageLoader().get(quiz.getThumbnail(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    thumbnail.setImageBitmap(response.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        } else {
            thumbnail.setImageDrawable(getResources().getDrawable(R.drawable.bg));
        }
        title.setText(quiz.getTitle());

        if (!TextUtils.isEmpty(String.valueOf(quiz.getExpiry()))) {
            // Expiry is treated as seconds since the epoch, hence the multiplication by 1000, and
            // is shown as a 12-hour time with AM/PM in the device locale.
            Date date = new Date(quiz.getExpiry() * 1000L);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm aaa", Locale.getDefault());
            String time = simpleDateFormat.format(date);
            winnerAnnouncement.setText(AppUtils.formatHtml(getResources().getString(R.string.prompt_winner_declared_at, time)));
        }
        if (quiz.isLive()) {
            // A positive participant count shows the number of players; otherwise a plain live
            // label is shown.
            if (quiz.getParticipant() > 0)
                liveText.setText(liveText.getContext().getResources().getString(R.string.prompt_player_playing, quiz.getParticipant()));
            else
                liveText.setText(liveText.getContext().getResources().getString(R.string.prompt_live));
        }

        totalCoins.setText(getString(R.string.prompt_you_have_x_coins, String.valueOf(coinBalance)));
        // A fee equal to the balance counts as enough. For example, a fee of 50 with a balance of
        // 50 shows the start state.
        if(coinBalance >= quiz.getFee()) {
            showEnoughCoinsState(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                promptEntreeFee.setCompoundDrawableTintList(ColorStateList.valueOf(getColor(R.color.colorCoin)));

            coinsNeededCard.setVisibility(View.GONE);
            promptEntreeFee.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_check), null, null, null);
            participatePrompt.setText(getString(R.string.tap_btn_to_start_quiz_amount_deducted_from_wallet, quiz.getFee()));
        } else {
            // Starts loading a video early so that a watch tap can show it sooner.
            if (rewardedAd != null && !rewardedAd.isLoaded()) loadRewardedAd();
            coinsNeededCard.setVisibility(View.VISIBLE);
            // Shows the shortfall; for example, a fee of 50 with a balance of 20 gives 30.
            coinsNeededText.setText(getResources().getString(R.string.prompt_you_need_x_coins, (quiz.getFee() - coinBalance)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                promptEntreeFee.setCompoundDrawableTintList(ColorStateList.valueOf(getColor(R.color.colorError)));
            promptEntreeFee.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_close_black_24dp), null, null, null);
            participatePrompt.setText(getString(R.string.prompt_not_enough_coins_watch_video_play_quiz));
            showWatchVideoState(true);
            // The shortfall is an int and coinsPerVideo is 10, so the quotient has at most one
            // decimal, and adding 0.49 makes any fraction round up. A shortfall of 30 gives 3.0 +
            // 0.49, which rounds to 3; a shortfall of 31 gives 3.59, which rounds to 4.
            int videoRequired = (int) Math.round((quiz.getFee() - coinBalance) / coinsPerVideo + 0.49);
            watchVideoText.setText(getResources().getString(R.string.action_watch_n_video, videoRequired));
            watchVideoAltText.setText(getResources().getString(R.string.action_watch_n_video, videoRequired));
        }

        duration.setText(getString(R.string.prompt_you_get_x_seconds, quiz.getDuration()));

        // Payout type 1 is shown as money; every other type gets the coins icon.
        if (quiz.getPayoutType() != 1)
            prize.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_coins), null, null, null);
        // Counts the prize shown from 0 up to the payout over one second. Type 1 uses the locale's
        // currency format with INR and no decimals; other types use plain grouped numbers.
        ValueAnimator animator = ValueAnimator.ofInt(0, quiz.getPayout());
        animator.addUpdateListener(animation -> {
            if (quiz.getPayoutType() == 1) {
                NumberFormat formatter = NumberFormat.getCurrencyInstance();
                formatter.setMaximumFractionDigits(0);
                formatter.setCurrency(Currency.getInstance("INR"));
                prize.setText(formatter.format(animation.getAnimatedValue()));
            } else {
                prize.setText(NumberFormat.getInstance().format(animator.getAnimatedValue()));
            }
        });
        animator.setDuration(1000);
        animator.start();

        // A fee of 0 shows the free label with no icon.
        if (quiz.getFee() > 0) {
            entreeFee.setText(NumberFormat.getInstance().format(quiz.getFee()));
            entreeFee.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_coins), null, null, null);
        } else {
            entreeFee.setText(getString(R.string.prompt_free));
            entreeFee.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,null,null);
        }
    }

    /**
     * Shows both start buttons and hides the spinner, the video buttons, the earn-coin fragment
     * and the free-coin button.
     */
    void showEnoughCoinsState(boolean showEnoughCoin) {
        earnCoinContainer.setVisibility(View.GONE);
        earnFreeCoinButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        startQuizButton.setVisibility(View.VISIBLE);
        watchVideoButton.setVisibility(View.GONE);
        startQuizAltButton.setVisibility(View.VISIBLE);
        watchVideoAltButton.setVisibility(View.GONE);
    }

    void showLoadingState(boolean enabled) {
        // Only the main start and video buttons are hidden here; the alternate buttons keep
        // whatever visibility they already had.
        progressBar.setVisibility(View.VISIBLE);
        startQuizButton.setVisibility(View.GONE);
        watchVideoButton.setVisibility(View.GONE);
    }

    void showToast(String message) {
        if(getApplicationContext() != null)
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * By this point the quiz carries the participate id that joinQuiz stored from the server
     * response.
     */
    void returnQuizResult() {
        Intent intent = new Intent();
        intent.putExtra("quiz", gson.toJson(quiz));
        setResult(RESULT_OK, intent);
        finish();
    }

    void showWatchVideoState(boolean useInFirst) {
        // Hides both start buttons and shows both video buttons, the free-coin button and the
        // earn-coin fragment.
        earnFreeCoinButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        startQuizButton.setVisibility(View.GONE);
        startQuizAltButton.setVisibility(View.GONE);

        watchVideoButton.setVisibility(View.VISIBLE);
        watchVideoAltButton.setVisibility(View.VISIBLE);
        showEarnCoinContainer();
    }

    /**
     * Posts quizId with the session login key. Status 200 stores the returned participate id,
     * sends a "playQuiz" postback and finishes with RESULT_OK. Any other status shows a toast for
     * each message in the "err" array and restores the start buttons. A network error restores
     * them too, with a no-connection toast.
     */
    void joinQuiz() {
        showLoadingState(true);
        final Map<String, String> params = new HashMap<>();
        params.put("quizId", String.valueOf(quiz.getQuizId()));
        String url = "https://quiz-server.example/ajax/quiz.php?action=join_quiz&__nonce=NONCE_PLACEHOLDER&loginKey=" + sessionManager.getPrivateKey();
        StringRequest joinQuizRequest = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject object = new JSONObject(response);
                if (object.getInt("status") == 200) {
                    quiz.setParticipateId(object.getInt("data"));
                    PostbackAnalytics.getInstance(getApplicationContext()).trackEvent("playQuiz");
                    returnQuizResult();
                } else {
                    JSONArray array = object.getJSONArray("err");
                    for (int i =0; i<array.length();i++) {
                        showToast(array.getString(i));
                    }
                    showEnoughCoinsState(true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            showToast(getString(R.string.error_no_internet_connection));
            showEnoughCoinsState(true);
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this to build the form body of the POST.
                return params;
            }
        };

        RequestManager.getInstance(this).addToRequestQueue(joinQuizRequest);
    }

    /**
     * Builds a new dialog view on each call, starts the rank breakup request and creates
     * rankBreakupDialog. openRankBreakup shows the dialog right after, so the list fills in while
     * the dialog is already open.
     */
    void showRankBreakupDialog() {
        ViewGroup root = findViewById(android.R.id.content);
        // The earlier view is cast to RoundRectView, the root type of the dialog layout, so its
        // children can be cleared before a new view replaces it.
        if (rankBreakupView != null) ((RoundRectView) rankBreakupView).removeAllViewsInLayout();
        // Inflated with root only to supply layout params and not attached, so the new view has no
        // parent and the check below passes.
        rankBreakupView = LayoutInflater.from(this).inflate(R.layout.dialog_rank_breakup, root, false);
        FrameLayout adPlaceHolder = rankBreakupView.findViewById(R.id.ad_placehodler);
        RecyclerView recyclerView = rankBreakupView.findViewById(R.id.list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(false);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        TextView loadingMessage = rankBreakupView.findViewById(R.id.loading);

        final Map<String, String> params = new HashMap<>();
        params.put("quizId", String.valueOf(quiz.getQuizId()));
        String url = "https://quiz-server.example/ajax/quiz.php?__nonce=NONCE_PLACEHOLDER&action=rank_breakup&loginKey=" + sessionManager.getPrivateKey();
        StringRequest leaderBoardRequest = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject object = new JSONObject(response);
                // On status 200, each object in "data" is turned into a RankBreakup by Gson. Only
                // in this case is the loading message hidden.
                if (object.getInt("status") == 200) {
                    JSONArray array = object.getJSONArray("data");
                    ArrayList<RankBreakup> arrayList = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        arrayList.add(gson.fromJson(array.getJSONObject(i).toString(), RankBreakup.class));
                    }
                    recyclerView.setAdapter(new RankBreakupAdapter(arrayList));
                    loadingMessage.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, Throwable::printStackTrace) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        RequestManager.getInstance(this).addToRequestQueue(leaderBoardRequest);
        ImageView imageView = rankBreakupView.findViewById(R.id.closeBtn);
        // The close button cancels the dialog, and the cancel listener below then dismisses it.
        imageView.setOnClickListener(v -> rankBreakupDialog.cancel());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        if (rankBreakupView.getParent() == null) {
            builder.setView(rankBreakupView);
            rankBreakupDialog = builder.create();
        }
        // Clears the window background so that only the inflated view is drawn over the screen.
        rankBreakupDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    void showInterstitial() {
        // The flag makes the ad show when its load finishes if it is not ready yet; onAdOpened
        // clears the flag.
        showInterstitialOnLoad = true;
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            loadInterstitialAd();
        }
    }

    void openRankBreakup() {
        showInterstitial();
        // Must run before show(), because it creates rankBreakupDialog. When the interstitial is
        // already loaded, it opens at the same time as the dialog.
        showRankBreakupDialog();
        rankBreakupDialog.show();
    }

    /**
     * The pivot is the view's own bottom-left corner (0 across, 1 down), and setFillAfter keeps
     * the final scale.
     */
    public void animateScale(View view, float startScale, float endScale, int duration) {
        Animation anim = new ScaleAnimation(
                startScale, endScale, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 1f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation
        anim.setDuration(duration);
        view.startAnimation(anim);
    }

    /**
     * Holds the quiz duration text; it is assigned in onCreate and filled in updateQuizViews.
     */
    TextView duration;
}

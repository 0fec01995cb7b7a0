/*
 * Runs one timed quiz: it loads the questions for a participation from the server, shows them one
 * at a time with a list of answers, and ends on a summary screen before opening the leaderboard.
 * One countdown covers the whole quiz and is rebuilt for each question from the time already
 * spent, so elapsedMillis is the clock that the timer, the answer handler and the final submission
 * all share. A right answer moves on after a feedback delay and a wrong one spends a heart; with
 * no hearts left, a dialog offers to buy one with coins or earn one with a rewarded video, or else
 * the quiz ends. Interstitial ads appear every few questions and pause the countdown while open.
 * onCreate must bind the views and create the question list before the network callbacks that use
 * them arrive.
 */
package app.pelnetia.earn;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.helper.QuizAnswerAdapter;
import app.pelnetia.earn.inc.layout.buttonWithTopIcon;
import app.pelnetia.earn.inc.model.Quiz;
import app.pelnetia.earn.inc.model.QuizAnswer;
import app.pelnetia.earn.inc.model.QuizQuestion;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import com.crashlytics.android.Crashlytics;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.material.card.MaterialCardView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are read and written from main-thread callbacks: Volley responses, ad
 * listeners, timer ticks and Handler posts.
 */
public class QuizPlayActivity extends AppCompatActivity {
    Gson gson;
    LinearLayout quizScreen;
    ArrayList<QuizQuestion> questions;
    MaterialCardView leftCard;
    MaterialCardView rightCard;
    MaterialCardView mainCard;
    ImageView thumbnail;
    ProgressBar timerBar;
    TextView timerText;
    TextView questionIndexText;
    TextView quizTitleText;
    TextView questionTitleText;
    RecyclerView answersList;
    /**
     * lives and coins mirror the balance loaded by fetchBalance and are changed locally when a
     * heart is used or bought; refreshBalance shows them.
     */
    int lives;
    int coins;
    private RewardedVideoAd rewardedAd;
    private InterstitialAd interstitialAd;
    private AlertDialog lifeDialog;
    private ShimmerFrameLayout loadingShimmer;
    /**
     * Pause in milliseconds between showing an answer's feedback and moving on; it is also the
     * wait before the result screen opens the leaderboard.
     */
    public static int feedbackDelayMs = 3000;
    private int correctCount;
    private int incorrectCount;
    LinearLayout gameOverScreen;
    LinearLayout detailScreen;
    TextView gameOverTitleText;
    TextView gameOverDetailText;
    TextView totalQuestionsText;
    TextView correctAnswersText;
    TextView incorrectAnswersText;
    TextView totalScoreText;
    TextView timeTakenText;
    /**
     * Position of the question on screen; it starts at 0 and only nextQuestion advances it.
     */
    int currentIndex;
    private buttonWithTopIcon coinsButton;
    private buttonWithTopIcon heartsButton;
    CountDownTimer questionTimer;
    /**
     * Time spent on the whole quiz so far, updated on each timer tick; it survives timer restarts,
     * so pauses for ads do not reset the clock, and it is sent as timeTaken.
     */
    long elapsedMillis;
    /**
     * True only from a tap on the video button until the video opens, so videos that finish
     * loading in the background are not shown unasked.
     */
    boolean rewardRequested;
    /**
     * Hearts and coins spent during this quiz, reported to the server by showResult.
     */
    int heartsUsed;
    int coinsUsed;
    LoginSession session;
    int heartCost;
    Quiz quiz;
    /**
     * Number of questions between interstitials, as sent by the server; 0 turns them off.
     * questionsSinceAd counts up from the last ad that opened.
     */
    int adAfterQuestions;
    int questionsSinceAd;
    QuizAnswerAdapter answerAdapter;
    /**
     * True while an ad covers the screen; the timer tick cancels itself when it sees this.
     */
    private boolean adOpen;
    LinearLayout factContainer;
    TextView factText;

    public interface AnswerListener {
        public void onAnswerSelected(int answerIndex);
    }

    /**
     * Called by the answer adapter when an answer is tapped. Once an answer is chosen, every
     * answer is flagged selected, so later taps on the same question are ignored, and taps after
     * the clock has run out do nothing.
     */
    public AnswerListener answerListener = new AnswerListener() {
        @Override
        public void onAnswerSelected(int answerIndex) {
            ArrayList<QuizAnswer> answers = questions.get(currentIndex).getAnswers();
            if (!answers.get(answerIndex).isSelected()) {
                if (remainingMillis() > 0) {
                    // Stops the countdown during feedback; showQuestion starts a new one from the
                    // saved elapsedMillis.
                    cancelTimer();

                    if (!TextUtils.isEmpty(questions.get(currentIndex).getFact())) {
                        factContainer.setVisibility(View.VISIBLE);
                        factText.setText(AppUtils.formatHtml(questions.get(currentIndex).getFact()));
                    }

                    submitAnswer(questions.get(currentIndex).getQuestionId(), answers.get(answerIndex).getAnswerId());
                    // Reveals every answer and flags the one whose id matches the question's
                    // correct id, so the adapter can show the right answer whatever was chosen.
                    for (int i = 0; i < answers.size(); i++) {
                        answers.get(i).setSelected(true);
                        answers.get(i).setCorrect(false);
                        answers.get(i).setIncorrect(false);
                        if (answers.get(i).getAnswerId() == questions.get(currentIndex).getCorrectAnswerId()) {
                            answers.get(i).setCorrect(true);
                        }
                    }
                    // Counts the user's own vote locally so the shares shown include it: an answer
                    // with 3 of 9 votes becomes 4 of 10.
                    answers.get(answerIndex).setVotes(answers.get(answerIndex).getVotes() + 1);
                    answerAdapter.setTotal(questions.get(currentIndex).getTotalVotes() + 1);
                    if (answers.get(answerIndex).getAnswerId() != questions.get(currentIndex).getCorrectAnswerId()) {
                        answers.get(answerIndex).setIncorrect(true);
                        // A wrong answer costs a heart after the feedback delay, and useHeart
                        // waits another delay before the next question, so with 3000 ms the next
                        // question appears about 6 s after the tap.
                        new Handler().postDelayed(() -> {
                            useHeart();
                        }, feedbackDelayMs);
                        incorrectCount = incorrectCount + 1;
                    } else {
                        correctCount = correctCount + 1;
                        // A right answer moves on after the delay, straight to the results if it
                        // was the last question.
                        new Handler().postDelayed(() -> {
                            if (currentIndex == (questions.size() - 1)) {
                                showResult();
                            } else {
                                nextQuestion();
                            }
                        }, feedbackDelayMs);
                    }
                    answerAdapter.refreshAnswers();
                }
            }
        }
    };

    /**
     * Drives the earn-a-heart video offered by the out-of-lives dialog; a granted reward goes on
     * to the next question instead of ending the quiz.
     */
    private RewardedVideoAdListener rewardListener = new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
            // Shows the video only when the user asked for it; loads started by onStart or by the
            // dialog just keep it ready.
            if (rewardRequested) {
                rewardedAd.show();
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {
            adOpen = true;
            rewardRequested = false;
        }

        @Override
        public void onRewardedVideoStarted() {

        }

        @Override
        public void onRewardedVideoAdClosed() {
            // onRewarded dismisses the dialog first, so one still showing means the video was
            // closed before its reward: the quiz ends as when the dialog is closed.
            if (lifeDialog != null && lifeDialog.isShowing()) {
                lifeDialog.dismiss();
                showGameOver();
            }

            // Starts loading the next video so a later request can be shown at once.
            loadRewardedAd();
            adOpen = false;
        }


        @Override
        public void onRewarded(RewardItem rewardItem) {
            if (lifeDialog != null) {
                lifeDialog.dismiss();
            }
            // The earned heart is counted as used right away, since it carries the user past the
            // wrong answer.
            heartsUsed++;
            nextQuestion();
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            // Dismissed here too, so the close that follows does not end the quiz a second time.
            if (lifeDialog != null) {
                lifeDialog.dismiss();
            }
            showGameOver();
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            // Load failures are ignored unless the user is waiting for a video, in which case the
            // quiz ends.
            if (rewardRequested) {
                if (lifeDialog != null) {
                    lifeDialog.dismiss();
                }
                showGameOver();
                showToast("We're unable to server you video. Try again later.");
            }
        }

        @Override
        public void onRewardedVideoCompleted() {
        }
    };

    /**
     * Controls interstitials between questions: the countdown pauses while one is open and resumes
     * when it closes.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            // An ad that finishes loading after the threshold was reached is shown at once, which
            // covers the case in nextQuestion where none was ready.
            if (adAfterQuestions != 0 && questionsSinceAd >= adAfterQuestions) {
                interstitialAd.show();
            }

        }

        @Override
        public void onAdClosed() {
            adOpen = false;
            // Restarts from the saved elapsedMillis only while questions are on screen, so the
            // results and game-over screens are not followed by a timer.
            if (quizScreen.getVisibility() == View.VISIBLE) startTimer();
            loadInterstitialAd();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
        }

        @Override
        public void onAdOpened() {
            adOpen = true;
            // Resetting here, rather than when show is called, counts from the moment the ad
            // really appears.
            questionsSinceAd = 0;
            cancelTimer();
        }

        @Override
        public void onAdLeftApplication() {
        }

        @Override
        public void onAdClicked() {
        }
    };


    /**
     * Switches to the summary screen and sends the totals for this participation. Once the server
     * answers, it shows the returned score and opens the leaderboard after the feedback delay. It
     * is reached from the last right answer, from nextQuestion and from showGameOver, so it
     * returns early once the activity is destroyed.
     */
    void showResult() {
        if (isDestroyed()) return;
        gameOverScreen.setVisibility(View.GONE);
        quizScreen.setVisibility(View.GONE);
        detailScreen.setVisibility(View.VISIBLE);
        // Removing the question views leaves nothing on the quiz screen to tap while the score is
        // worked out.
        quizScreen.removeAllViews();
        scaleView(detailScreen, 0, 1, 300);
        totalQuestionsText.setText(NumberFormat.getInstance().format(questions.size()));
        correctAnswersText.setText(NumberFormat.getInstance().format(correctCount));
        incorrectAnswersText.setText(NumberFormat.getInstance().format(incorrectCount));
        // Whole seconds only: 47,700 ms shows as 47s.
        timeTakenText.setText(elapsedMillis / 1000 + "s");
        // Placeholder until the server returns the score.
        totalScoreText.setText(getResources().getString(R.string.prompt_calculating));
        factContainer.setVisibility(View.GONE);

        HashMap<String, String> params = new HashMap<>();
        params.put("participateId", String.valueOf(quiz.getParticipateId()));
        params.put("timeTaken", String.valueOf(elapsedMillis));
        params.put("coinUsed", String.valueOf(coinsUsed));
        params.put("heartUsed", String.valueOf(heartsUsed));
        // The session's login key travels in the query string, while the totals go in the POST
        // body through getParams.
        final String url = "https://api.example/ajax/quiz.php?__nonce=" +
                "NONCE_PLACEHOLDER&" +
                "action=submit_quiz&loginKey=" + session.getPrivateKey();
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Only a status of 200 replaces the placeholder; any other status still
                        // leads to the leaderboard.
                        if (jsonObject.getInt("status") == 200) {
                            totalScoreText.setText(NumberFormat.getInstance().format(jsonObject.getInt("data")));
                        }

                        new Handler().postDelayed(() -> {
                            if (isDestroyed()) return;
                            // The quiz is passed on as JSON, the same form this activity reads in
                            // onCreate.
                            Intent intent = new Intent(getApplicationContext(), QuizLeaderboard.class);
                            intent.putExtra("quiz", gson.toJson(quiz));
                            startActivity(intent);
                            finish();
                        }, feedbackDelayMs);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast(getResources().getString(R.string.error_server));
                        finish();
                    }
                },
                error -> {
                    showToast(getResources().getString(R.string.error_no_internet_connection));
                    finish();
                }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Starts an interstitial load; onAdLoaded shows it if enough questions have passed since
        // the last one.
        loadInterstitialAd();
        RequestManager.getInstance(this).addToRequestQueue(postRequest);
    }

    /**
     * Creates the question list, which bindQuizHeader and the questions response need, and sizes
     * the side cards whenever the main card is laid out.
     */
    void setupCardLayout() {
        questions = new ArrayList<>();
        // The listener is never removed, so resizeCards runs on every layout pass of the view
        // tree.
        mainCard.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        resizeCards();
                    }
                });
    }

    /**
     * Gives the two cards behind the main one its height and widths 60 dp and 30 dp narrower. At a
     * density of 2, gap is 20 px, so a 600 px main card gives minimum widths of 480 and 540 px.
     */
    void resizeCards() {
        int width = mainCard.getMeasuredWidth();
        int height = mainCard.getMeasuredHeight();
        int gap = (int) AppUtils.dpToPx(10, this);
        leftCard.setMinimumHeight(height);
        rightCard.setMinimumHeight(height);
        leftCard.setMinimumWidth(width - (gap * 6));
        rightCard.setMinimumWidth(width - (gap * 3));
    }

    /**
     * Creates the ad objects and attaches their listeners; onStart, which runs after onCreate,
     * starts the first loads.
     */
    void initAds() {
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(rewardListener);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.betweenAdInterstitial));
        interstitialAd.setAdListener(adListener);
    }

    void loadRewardedAd() {
        rewardedAd.loadAd(
                getResources().getString(R.string.video_reward_ad_placement_buy_heart_quizActivity),
                new AdRequest.Builder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_play);
        gson = new Gson();
        Intent intent = getIntent();
        // Without this extra, quiz stays null, yet loadQuestions and bindQuizHeader read it right
        // after, so callers must always pass it.
        if (intent.hasExtra("quiz")) {
            quiz = gson.fromJson(intent.getStringExtra("quiz"), Quiz.class);
        }

        session = new LoginSession(this);
        detailScreen = findViewById(R.id.detail_screen);
        totalQuestionsText = findViewById(R.id.total_questions);
        correctAnswersText = findViewById(R.id.correct_answers);
        incorrectAnswersText = findViewById(R.id.incorrect_answers);
        totalScoreText = findViewById(R.id.total_score);
        timeTakenText = findViewById(R.id.timeTaken);

        thumbnail = findViewById(R.id.thumbnail);
        leftCard = findViewById(R.id.card1);
        rightCard = findViewById(R.id.card2);
        mainCard = findViewById(R.id.cardMain);
        timerBar = findViewById(R.id.timer);
        timerText = findViewById(R.id.timerText);
        questionIndexText = findViewById(R.id.questionIndex);

        coinsButton = findViewById(R.id.total_coins);
        heartsButton = findViewById(R.id.total_hearts);

        quizTitleText = findViewById(R.id.quizTitle);
        questionTitleText = findViewById(R.id.questionTitle);
        answersList = findViewById(R.id.answers);
        quizScreen = findViewById(R.id.quizScreen);
        gameOverScreen = findViewById(R.id.gameOverScreen);
        gameOverTitleText = findViewById(R.id.gameOverText1);
        gameOverDetailText = findViewById(R.id.gameOverText2);

        factContainer = findViewById(R.id.factContainer);
        factText = findViewById(R.id.factText);
        loadingShimmer = findViewById(R.id.loading);

        // Interstitials stay off until the questions response supplies the real interval.
        adAfterQuestions = 0;
        // Order matters: the question list must exist before bindQuizHeader reads its size, and
        // the ad objects must exist before onStart loads them. The balance and the questions
        // arrive later through their callbacks.
        setupCardLayout();
        initAds();
        fetchBalance();
        loadQuestions();
        bindQuizHeader();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Else the timer and the ad listener would end the quiz and open the leaderboard after the
        // user left. What is still posted (next question, result, life dialog, leaderboard) finds
        // the screen destroyed and does nothing.
        if (questionTimer != null) cancelTimer();
        // Releases the rewarded video instance tied to this activity.
        rewardedAd.destroy(this);
    }

    @Override
    protected void onPause() {
        // Forwards the activity's pause and resume to the rewarded video.
        rewardedAd.pause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        rewardedAd.resume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both ads are requested on every start so one is likely ready when needed; the rewarded
        // one is shown only on request.
        loadInterstitialAd();
        loadRewardedAd();
    }

    void loadInterstitialAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }


    /**
     * Fetches the questions for this participation. On a status of 200 it replaces the list,
     * stores the heart price and the ad interval, and starts the quiz through resetQuizState. On
     * any other status or bad JSON it only hides the shimmer, and a network error only shows a
     * toast.
     */
    void loadQuestions() {
        loadingShimmer.setVisibility(View.VISIBLE);
        loadingShimmer.startShimmer();
        HashMap<String, String> params = new HashMap<>();
        params.put("participateId", String.valueOf(quiz.getParticipateId()));
        final String url = "https://api.example/ajax/quiz.php?action=get_questions&__nonce=NONCE_PLACEHOLDER&loginKey=" + session.getPrivateKey();
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        loadingShimmer.stopShimmer();
                        loadingShimmer.setVisibility(View.GONE);
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getInt("status") == 200) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            questions.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                questions.add(gson.fromJson(jsonArray.getJSONObject(i).toString(), QuizQuestion.class));
                            }
                            heartCost = jsonObject.getInt("heartCost");
                            adAfterQuestions = jsonObject.getInt("adAfterNQuestion");
                            resetQuizState();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> showToast("We're unable to load Questions.")) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        RequestManager.getInstance(this).addToRequestQueue(postRequest);
    }

    /**
     * Moves on only if a later question exists and time remains, otherwise it shows the results:
     * with 5 questions and currentIndex 4, the check 5 < 5 fails, so showResult runs.
     */
    void nextQuestion() {
        if (((currentIndex + 1) < questions.size()) && (remainingMillis() > 0)) {
            // Each advance counts toward the next interstitial; when the count reaches
            // adAfterQuestions, a ready ad is shown, or else one is loaded and onAdLoaded shows
            // it.
            questionsSinceAd++;
            showQuestion(++currentIndex);
            if (adAfterQuestions != 0 && questionsSinceAd >= adAfterQuestions) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    loadInterstitialAd();
                }
            }

            // Keeps one interstitial loading or ready for the next threshold.
            if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
                loadInterstitialAd();
            }
        } else {
            showResult();
        }
    }

    /**
     * Needs a question to have been shown first, since only startTimer creates questionTimer.
     */
    void cancelTimer() {
        questionTimer.cancel();
    }

    /**
     * Opened after a wrong answer with no hearts left. It offers to pay heartCost coins, shown
     * only when the balance covers it (40 coins against a cost of 50 hides that button), or to
     * watch a rewarded video. Closing the dialog ends the quiz.
     */
    void showOutOfLivesDialog() {
        if (isDestroyed()) return;
        final ViewGroup viewGroup = findViewById(android.R.id.content);
        // Cleared so that only a tap on the video button can make a loaded video show.
        rewardRequested = false;
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_more_life, viewGroup, false);
        buttonWithTopIcon btnCoin = dialogView.findViewById(R.id.coinBtn);
        buttonWithTopIcon btnVideo = dialogView.findViewById(R.id.videoBtn);
        btnCoin.setText(NumberFormat.getInstance().format(heartCost));
        if (coins >= heartCost) {
            btnCoin.setVisibility(View.VISIBLE);
        } else {
            btnCoin.setVisibility(View.GONE);
        }

        // Starts loading early so the video is often ready by the time it is tapped.
        if (!rewardedAd.isLoaded()) {
            loadRewardedAd();
        }

        btnCoin.setOnClickListener(v -> {
            buyHeart();
        });

        btnVideo.setOnClickListener(v -> {
            rewardRequested = true;

            // If the video is not loaded yet, rewardRequested stays true, so
            // onRewardedVideoAdLoaded shows it when it arrives.
            if (rewardedAd.isLoaded()) {
                rewardedAd.show();
            } else {
                showToast("Loading video...");
                loadRewardedAd();
            }
        });
        ImageView button = dialogView.findViewById(R.id.closeBtn);
        button.setOnClickListener(v -> {
            if (lifeDialog != null) {
                lifeDialog.dismiss();
            }
            showGameOver();
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the back key and outside taps leave the dialog open; the user must
        // pick an option or close it.
        builder.setCancelable(false);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                showGameOver();
            }
        });
        builder.setView(dialogView);
        lifeDialog = builder.create();
        lifeDialog.show();
    }

    /**
     * Enlarges the heart counter over 300 ms, lowers lives and redraws the counts at 500 ms, then
     * shrinks the counter back at 700 ms, so the number changes while the icon is enlarged.
     */
    void useLifeAnimation() {
        scaleView(heartsButton, 1, 1.3f, 300);
        new Handler().postDelayed(() -> {
            lives--;
            refreshBalance();
        }, 500);
        new Handler().postDelayed(() -> {
            scaleView(heartsButton, 1.3f, 1, 300);
        }, 700);
    }


    /**
     * Counts down what is left of the quiz's total duration, not a per-question time: with a 60 s
     * quiz and 12,300 ms spent, the new timer runs 47,700 ms and ticks every 100 ms. It returns
     * early once the activity is destroyed, so late posts start no timer.
     */
    void startTimer() {
        if (isDestroyed()) return;
        questionTimer = new CountDownTimer((quiz.getDuration() * 1000) - elapsedMillis, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Stops ticking while an ad is open; onAdClosed creates a fresh timer from
                // elapsedMillis.
                if (adOpen) {
                    cancel();
                }

                // Stops the clock once the last question's answers are flagged selected, which the
                // answer listener does for all of a question's answers when one is chosen.
                if (questions.get(questions.size() - 1).getAnswers().get(0).isSelected()) {
                    cancelTimer();
                }

                // Derives the time spent from the time left: 60 s with 47,700 ms left gives 12,300
                // ms.
                elapsedMillis = (quiz.getDuration() * 1000) - millisUntilFinished;
                timerText.setText(String.valueOf(millisUntilFinished / 1000));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Progress is the whole seconds left, against the maximum bindQuizHeader set
                    // to the duration in seconds; the animated form exists from API 24 on.
                    timerBar.setProgress(Integer.valueOf(String.valueOf(millisUntilFinished / 1000)), true);
                } else {
                    timerBar.setProgress(Integer.valueOf(String.valueOf(millisUntilFinished / 1000)));
                }
            }

            @Override
            public void onFinish() {
                timerText.setText("0");
                showGameOver();
            }
        };
        questionTimer.start();
    }

    /**
     * Starts a fresh attempt on the loaded questions. It zeroes the counters and the clock, then
     * shows the quiz screen and the question at currentIndex, which also starts the timer.
     */
    void resetQuizState() {
        correctCount = 0;
        incorrectCount = 0;
        elapsedMillis = 0;
        questionsSinceAd = 0;
        loadInterstitialAd();
        quizScreen.setVisibility(View.VISIBLE);
        heartsUsed = 0;
        coinsUsed = 0;
        detailScreen.setVisibility(View.GONE);
        gameOverScreen.setVisibility(View.GONE);
        scaleView(quizScreen, 0, 1, 300);
        showQuestion(currentIndex);
    }

    /**
     * Time left on the whole quiz as of the last timer tick; at 0 or less, answers and advances
     * are refused.
     */
    long remainingMillis() {
        return (quiz.getDuration() * 1000) - elapsedMillis;
    }

    /**
     * Fills the header from the quiz: the thumbnail from the network or a fallback drawable, the
     * timer at the full duration, and the title. It runs before the questions arrive, so the count
     * shown here is 0 until showQuestion rewrites it.
     */
    void bindQuizHeader() {
        if (!TextUtils.isEmpty(quiz.getThumbnail())) {
            RequestManager.getInstance(this).getImageLoader().get(quiz.getThumbnail(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley's image loader may call this first, immediately, with no bitmap while
                    // the image is fetched.
                    thumbnail.setImageBitmap(response.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        } else {
            thumbnail.setImageDrawable(getResources().getDrawable(R.drawable.bg));
        }
        timerText.setText(String.valueOf(quiz.getDuration()));
        timerBar.setMax(quiz.getDuration());
        questionIndexText.setText(getResources().getString(R.string.prompt_question_index, currentIndex + 1, questions.size()));
        quizTitleText.setText(quiz.getTitle());
    }

    /**
     * Writes the local hearts and coins into their counters.
     */
    void refreshBalance() {
        heartsButton.setText(NumberFormat.getInstance().format(lives));
        coinsButton.setText(NumberFormat.getInstance().format(coins));
    }

    /**
     * Spends coins on a heart. The reply to the request is not read; the local balance drops at
     * once and the cost is added to coinsUsed, so 120 coins and a cost of 50 leave 70, with 50
     * used. The dialog then closes and the quiz moves on.
     */
    void buyHeart() {
        final String url = "https://api.example/ajax/quiz.php?action=buy_heart&__nonce=NONCE_PLACEHOLDER&loginKey=" + session.getPrivateKey();
        StringRequest postRequest = new StringRequest(
                url, response -> {
        }, error -> {
        });
        RequestManager.getInstance(this).addToRequestQueue(postRequest);
        coins = coins - heartCost;
        coinsUsed = coinsUsed + heartCost;
        refreshBalance();
        if (lifeDialog != null) {
            lifeDialog.dismiss();
        }
        nextQuestion();
    }

    /**
     * Shows "..." on both counters until the server replies, then fills coins and lives from the
     * data object. Failures are only logged to Crashlytics, and a non-200 status or a parse error
     * leaves the placeholders.
     */
    public void fetchBalance() {
        coinsButton.setText("...");
        heartsButton.setText("...");
        final String url = "https://api.example/ajax/user.php?__nonce=NONCE_PLACEHOLDER&loginKey=" + session.getPrivateKey();
        HashMap<String, String> params = new HashMap<>();
        params.put("field", "balance");
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getInt("status") == 200) {
                            JSONObject obj = jsonObject.getJSONObject("data");
                            coins = obj.getInt("coins");
                            // The server names this field lifes.
                            lives = obj.getInt("lifes");
                            refreshBalance();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                Crashlytics::logException) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        RequestManager.getInstance(getApplicationContext()).addToRequestQueue(postRequest);
    }

    /**
     * Starts the timer, hides the previous fact and binds a new adapter on the question's own
     * answer list, so the flags the listener sets are the ones the adapter draws. The index text
     * is 1-based: idx 2 of 5 shows as 3 of 5.
     */
    void showQuestion(int idx) {
        startTimer();
        factContainer.setVisibility(View.GONE);
        QuizQuestion question = questions.get(idx);
        questionTitleText.setText(AppUtils.formatHtml(question.getTitle()));
        questionIndexText.setText(getResources().getString(R.string.prompt_question_index, idx + 1, questions.size()));
        answerAdapter = new QuizAnswerAdapter(question.getAnswers(), answerListener, question.getTotalVotes());
        answersList.setAdapter(answerAdapter);
    }

    /**
     * Shows a short toast with the given text.
     */
    void showToast(String text) {
        if (getApplicationContext() != null) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    void showGameOver() {
        quizScreen.removeAllViews();
        gameOverScreen.setVisibility(View.VISIBLE);
        gameOverDetailText.setVisibility(View.GONE);
        gameOverTitleText.setVisibility(View.VISIBLE);
        scaleView(gameOverDetailText, 0, 1, 300);
        new Handler().postDelayed(() -> {
            gameOverDetailText.setVisibility(View.VISIBLE);
            scaleView(gameOverDetailText, 0, 1, 300);
        }, 300);
        new Handler().postDelayed(() -> showResult(), 1200);

    }

    /**
     * Scales a view from its left edge and bottom (pivot 0 across, 1 down) and keeps the end scale
     * afterwards, so a view grown to 1.3 stays grown until it is scaled back.
     */
    public void scaleView(View v, float startScale, float endScale, int duration) {
        Animation anim = new ScaleAnimation(
                startScale, endScale, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 1f); // Pivot point of Y scaling
        anim.setFillAfter(true);
        anim.setDuration(duration);
        v.startAnimation(anim);
    }

    /**
     * Spends one heart when any are left: it plays the counter animation, tells the server, counts
     * the heart and moves on after the feedback delay. With none left, it opens the out-of-lives
     * dialog instead of advancing.
     */
    void useHeart() {
        if (lives > 0) {
            useLifeAnimation();
            final String url = "https://api.example/ajax/quiz.php?action=use_heart&__nonce=NONCE_PLACEHOLDER&loginKey=" + session.getPrivateKey();
            StringRequest postRequest = new StringRequest(
                    url, response -> {

            }, error -> {

            });
            RequestManager.getInstance(this).addToRequestQueue(postRequest);
            new Handler().postDelayed(() -> nextQuestion(), feedbackDelayMs);
            heartsUsed++;
        } else {
            showOutOfLivesDialog();
        }
    }

    /**
     * Records the chosen answer on the server. A successful reply is not read, but a network error
     * ends the quiz even though the local feedback has already been shown.
     */
    void submitAnswer(int selectedQuestionId, int selectedAnswerId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("questionId", String.valueOf(selectedQuestionId));
        params.put("answerId", String.valueOf(selectedAnswerId));
        params.put("participateId", String.valueOf(quiz.getParticipateId()));
        gson.toJson(params);
        final String url = "https://api.example/ajax/quiz.php?action=submit_answer&__nonce=NONCE_PLACEHOLDER&loginKey=" + session.getPrivateKey();
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {

                },
                error -> {
                    showToast(getResources().getString(R.string.error_no_internet_connection));
                    showGameOver();
                }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        RequestManager.getInstance(this).addToRequestQueue(postRequest);
    }
}

/*
 * Shows server-supplied quiz rows along with the user's coin and heart balance, and lets the user
 * top up hearts with coins or with a rewarded video. loadQuizzes fetches the data after the view
 * is created and on each swipe refresh, builds one RecyclerView per "quiz" row through addQuizRow,
 * and stores coins, hearts and heartCost. Those three fields are shared by the broadcast receiver,
 * the reward callback, buyHeart and the dialog. Tapping play opens the intro screen with request
 * code 2, and onActivityResult then starts play or asks the host for coins. The host activity must
 * implement OnCoinEarnListener, or onAttach throws.
 */
package app.pelnetia.earn.gamezone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.pelnetia.earn.QuizIntroActivity;
import app.pelnetia.earn.QuizLeaderboard;
import app.pelnetia.earn.QuizPlayActivity;
import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.helper.QuizAdapter;
import app.pelnetia.earn.inc.layout.buttonWithTopIcon;
import app.pelnetia.earn.inc.layout.notification;
import app.pelnetia.earn.inc.model.Quiz;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizFragment extends Fragment {

    /**
     * The fragment's root view, cast in onCreateView; pulling it down reloads the quizzes.
     */
    SwipeRefreshLayout swipeRefresh;
    /**
     * Set in onAttach from the host activity and never null after that; it receives "earn_coin"
     * requests.
     */
    private OnCoinEarnListener listener;
    /**
     * Read from the arguments in onCreate and appended to every request URL in this class.
     */
    private String loginKey;
    private LocalBroadcastManager broadcastManager;
    /**
     * The most recent dialog from showMoreLifeDialog, dismissed by the close button, by buyHeart
     * and when the rewarded ad closes.
     */
    private AlertDialog moreLifeDialog;
    private Gson gson;
    private ShimmerFrameLayout loadingView;
    notification notificationView;
    /**
     * Local balance copies, refreshed from the server response and from "balanceUpdate"
     * broadcasts. heartCost is only set by the server, so it is 0 until the first successful load.
     * Example: with heartCost 50 and coins 120, buyHeart leaves 70 coins and one more heart.
     */
    private int coins, hearts, heartCost;
    /**
     * Taken from UserDataStore in onCreateView and sent as the server-side verification user id of
     * the rewarded ad.
     */
    private String userId;

    private LinearLayout quizContainer;
    /**
     * Built in the constructor and handed to every QuizAdapter, so all rows share the same click
     * handling.
     */
    private QuizClickListener quizListener;
    private ViewGroup parentView;
    private buttonWithTopIcon heartsButton, coinsButton;


    /**
     * When a reward is earned, its amount is added to coins before buyHeart runs. Example: coins
     * 30, reward 20, heartCost 50 gives 50 coins, which is enough, so it ends with 0 coins and one
     * more heart.
     */
    RewardedAdCallback rewardCallback = new RewardedAdCallback() {
        @Override
        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
            coins += rewardItem.getAmount();
            buyHeart();
        }

        @Override
        public void onRewardedAdOpened() {
        }

        @Override
        public void onRewardedAdFailedToShow(int i) {
        }

        @Override
        public void onRewardedAdClosed() {
            if(moreLifeDialog!=null)
                moreLifeDialog.dismiss();
        }

    };

    /**
     * Expects "hearts" and "coins" as string extras; a missing or non-numeric value throws inside
     * the try and is only printed.
     */
    public BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try{
                    // hearts is assigned before coins is parsed. If the coins extra is bad, hearts
                    // changes but neither button is refreshed.
                    hearts = Integer.parseInt(intent.getStringExtra("hearts"));
                    coins = Integer.parseInt(intent.getStringExtra("coins"));
                    coinsButton.setText( NumberFormat.getInstance().format(coins) );
                    heartsButton.setText( NumberFormat.getInstance().format(hearts) );
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    };

    public QuizFragment() {
        quizListener = new QuizClickListener() {
            @Override
            public void onQuizPlayClick(Quiz quiz, View v) {

                // The centre of the tapped view in screen coordinates, passed as the reveal
                // origin. Example: a 200x80 view at (100,400) gives (200,440).
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                int x = location[0];
                int y = location[1];

                x += v.getWidth()/2;
                y += v.getHeight()/2;

                Intent intent = new Intent(getContext(), QuizIntroActivity.class);
                intent.putExtra("quiz", gson.toJson(quiz));
                intent.putExtra("EXTRA_CIRCULAR_REVEAL_X", x);
                intent.putExtra("EXTRA_CIRCULAR_REVEAL_Y",y);
                // Sends the current local coin count, which may lag the server until the next load
                // or broadcast.
                intent.putExtra("coin", coins);
                // Request code 2 is the value onActivityResult checks for.
                getActivity().startActivityForResult(intent, 2);
                // Passing 0,0 turns off the default window transition for this launch.
                getActivity().overridePendingTransition(0,0);
            }

            @Override
            public void onQuizClick(Quiz quiz) {
                openLeaderboard(quiz);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // RESULT_OK with a "quiz" extra starts play for the returned quiz, and result code 3
        // forwards an "earn_coin" request to the host. Any other code is ignored.
        if(requestCode==2 && resultCode== Activity.RESULT_OK) {
            if(data.hasExtra("quiz"))
                startQuizPlay( gson.fromJson( data.getStringExtra("quiz"), Quiz.class) );
        }
        else if(requestCode==2 && resultCode==3){
            listener.onEarnRequested("earn_coin");
        }
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnCoinEarnListener) {
            listener = (OnCoinEarnListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            loginKey = getArguments().getString("loginKey");
        }
        // Used to register and unregister balanceReceiver for local "balanceUpdate" broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(getContext());
        gson = new Gson();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept so showMoreLifeDialog can inflate its layout against this parent without attaching
        // it.
        parentView = container;
        View rootView = inflater.inflate(R.layout.fragment_quiz, container, false);
        // The root of fragment_quiz must be a SwipeRefreshLayout, or this cast throws.
        swipeRefresh = (SwipeRefreshLayout) rootView;
        swipeRefresh.setOnRefreshListener(() -> {
            loadQuizzes();
        });

        quizContainer = rootView.findViewById(R.id.content);
        coinsButton = rootView.findViewById(R.id.total_coins);
        heartsButton = rootView.findViewById(R.id.total_hearts);
        buttonWithTopIcon earnCoinBtn = rootView.findViewById(R.id.earnFreeCoinBtn);

        coinsButton.setOnClickListener((it)->{
            listener.onEarnRequested("earn_coin");
        });
        heartsButton.setOnClickListener((it)->{
            showMoreLifeDialog();
        });
        earnCoinBtn.setOnClickListener((it)->{
            listener.onEarnRequested("earn_coin");
        });

        UserDataStore dataStore = new UserDataStore(getContext());
        loadingView = rootView.findViewById(R.id.loading);
        userId = dataStore.getUsername();
        notificationView = rootView.findViewById(R.id.notification);

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onPause() {
        // Unregistering here stops balance updates while the fragment is paused.
        broadcastManager.unregisterReceiver(balanceReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        broadcastManager.registerReceiver(balanceReceiver, new IntentFilter("balanceUpdate"));
    }


    @Override
    public void onStart() {
        super.onStart();
        broadcastManager.registerReceiver(balanceReceiver, new IntentFilter("balanceUpdate"));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Runs on each view creation, so returning from the back stack fetches quizzes again.
        loadQuizzes();
        notificationView.setLocation("quiz");
        notificationView.loadNotification();
    }

    /**
     * The loginKey is stored in the arguments, where onCreate reads it back.
     */
    public static QuizFragment newInstance(String loginKey) {
        QuizFragment fragment = new QuizFragment();
        Bundle args = new Bundle();
        args.putString("loginKey", loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a rewarded ad from the placement string resource and tags it with userId for
     * server-side verification. The ad is shown as soon as it loads, using rewardCallback. A load
     * failure only shows a toast.
     */
    public RewardedAd loadRewardedAd() {
        RewardedAd rewardedAd = new RewardedAd(getContext(),
                getContext().getResources().getString(R.string.video_reward_ad_placement_buy_heart_quizFragment));
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                rewardedAd.show(getActivity(), rewardCallback);
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                showToast("We're unable to load video currently. Try again later.");
            }
        };
        ServerSideVerificationOptions.Builder options = new ServerSideVerificationOptions.Builder();
        options.setUserId(userId);
        rewardedAd.setServerSideVerificationOptions(options.build());
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        return rewardedAd;
    }

    /**
     * Hides the shimmer and stops the refresh spinner before parsing, so even an unparsable
     * response clears them. Only status 200 replaces the rows. Rows whose type is not "quiz" are
     * skipped. On any other status, or on an error, the old rows and counters stay.
     */
    private void loadQuizzes() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startShimmer();

        String url = "https://api.example/ajax/quiz.php?action=get_all&__nonce=NONCE_PLACEHOLDER&loginKey="+loginKey;
        StringRequest request = new StringRequest(Request.Method.POST, url,
                (response) -> {
                    loadingView.stopShimmer();
                    loadingView.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                    try{
                        JSONObject data = new JSONObject(response);
                        if(data.getInt("status") == 200){
                            quizContainer.removeAllViews();
                            JSONArray quizzesData = data.getJSONArray("row");
                            for(int i=0;i<quizzesData.length();i++){
                                JSONObject rowObj = quizzesData.getJSONObject(i);
                                String type = rowObj.getString("type");
                                switch (type){
                                    case "quiz":
                                        addQuizRow(rowObj);
                                        break;
                                }
                            }

                            // Read after the rows are built, so a JSON error in any row skips the
                            // counter update for that response.
                            heartCost = data.getInt("heartCost");
                            coins = data.getInt("coins");
                            hearts = data.getInt("lifes");
                            updateCounters();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                },

                (error)->{
                    loadingView.stopShimmer();
                    loadingView.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                    error.printStackTrace();
                }

        ) {

        };
        RequestManager.getInstance(getContext()).addToRequestQueue(request);
    }

    /**
     * The purchase request is queued with empty handlers, so the local change below does not
     * depend on the server's answer. Coins and hearts change only when coins >= heartCost. The
     * dialog is dismissed either way.
     */
    void buyHeart(){
        String url = "https://api.example/ajax/quiz.php?action=buy_heart&__nonce=NONCE_PLACEHOLDER&loginKey="+loginKey;
        StringRequest request = new StringRequest(url, (response)-> {}, (error)->{});
        RequestManager.getInstance(getContext()).addToRequestQueue(request);

        if(coins>=heartCost) {
            coins -= heartCost;
            hearts++;
            updateCounters();
        }

        if(moreLifeDialog!=null)
            moreLifeDialog.dismiss();
    }

    /**
     * Uses default-locale number grouping, e.g. 12345 shows as "12,345" in English locales.
     */
    void updateCounters(){
        coinsButton.setText( NumberFormat.getInstance().format(coins));
        heartsButton.setText( NumberFormat.getInstance().format(hearts) );
    }

    /**
     * Each row gets a label, plus a vertical RecyclerView over the row's "data" array, which Gson
     * converts to Quiz objects. The local gson shadows the field but parses the same way.
     */
    void addQuizRow(JSONObject rowObj) throws JSONException {
        View rowView = LayoutInflater.from(getContext()).inflate(R.layout.quiz_list_row, null);
        TextView rowLabel = rowView.findViewById(R.id.rowLabel);
        rowLabel.setText(rowObj.getString("label"));

        Gson gson = new Gson();
        ArrayList<Quiz> quizzesList = new ArrayList<Quiz>();
        JSONArray quizzesData = rowObj.getJSONArray("data");
        for(int i=0;i<quizzesData.length();i++){
            quizzesList.add( gson.fromJson(quizzesData.getJSONObject(i).toString(), Quiz.class) );
        }

        RecyclerView rowContent = rowView.findViewById(R.id.list);
        rowContent.setNestedScrollingEnabled(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);
        rowContent.setLayoutManager(layoutManager);

        rowContent.setHasFixedSize(false);
        QuizAdapter adapter = new QuizAdapter(quizzesList, quizListener);
        rowContent.setAdapter(adapter);
        quizContainer.addView( rowView );
    }

    /**
     * A new dialog is built on each call. The coin option is shown only when coins >= heartCost,
     * and it displays the cost. The video option loads a rewarded ad, whose reward then goes
     * through buyHeart.
     */
    void showMoreLifeDialog(){
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_more_life, parentView, false);

        buttonWithTopIcon coinBtn = layout.findViewById(R.id.coinBtn);
        buttonWithTopIcon videoBtn = layout.findViewById(R.id.videoBtn);
        coinBtn.setText( NumberFormat.getInstance().format(heartCost) );

        if(coins>=heartCost)
            coinBtn.setVisibility(View.VISIBLE);
        else
            coinBtn.setVisibility(View.GONE);

        //set click listener for dialog buttons
        coinBtn.setOnClickListener((v)->{
            buyHeart();
        });
        videoBtn.setOnClickListener((v)->{
            showToast("Loading video...");
            loadRewardedAd();
        });

        ImageView closeBtn = layout.findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener((v)->{
            if(moreLifeDialog!=null)
                moreLifeDialog.dismiss();
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Back presses and outside touches do not close the dialog, so it ends only through the
        // close button, a purchase or the ad closing.
        builder.setCancelable(false);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
        builder.setView(layout);
        moreLifeDialog = builder.create();
        moreLifeDialog.show(); // show a dialog
    }

    /**
     * Skips the toast when the fragment has no context, as can happen when an ad callback arrives
     * after detach.
     */
    void showToast(String message){
        if(getContext()!=null)
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The quiz is passed as JSON under "quiz", the same key used by startQuizPlay and the intro
     * screen.
     */
    private void openLeaderboard(Quiz quiz) {
        Intent intent = new Intent(getContext(), QuizLeaderboard.class);
        intent.putExtra("quiz", gson.toJson(quiz));
        getContext().startActivity(intent);
    }

    private void startQuizPlay(Quiz quiz) {
        Intent intent = new Intent(getContext(), QuizPlayActivity.class);
        intent.putExtra("quiz", gson.toJson( quiz ));
        getContext().startActivity(intent);
    }

    public  interface OnCoinEarnListener {
        void onEarnRequested(String type);
    }

    public interface QuizClickListener {
        void onQuizClick(Quiz quiz);
        void onQuizPlayClick(Quiz quiz, View v);
    }

}

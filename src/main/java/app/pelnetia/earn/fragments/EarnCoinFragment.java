/*
 * Shows a two-column grid of coin-earning tasks loaded from the backend, together with the user's
 * coin balance. Taps on tasks are handled in two ways: a rewardedVideo task loads an ad and shows
 * it as soon as it has loaded, and a web task opens its URL in another app and records the time it
 * was opened. When the fragment resumes after a web task, the seconds elapsed are compared with
 * the server-supplied minimum. If enough time has passed, a completion POST is queued; the task
 * list is reloaded either way. The tasks list is shared by reference with the adapter, so
 * loadTasks refills it in place and then calls refresh. Balance changes also arrive as local
 * "balanceUpdate" broadcasts, which rewrite the coins label.
 */
package app.pelnetia.earn.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.helper.EarnCoinTaskAdapter;
import app.pelnetia.earn.inc.model.EarnCoinTaskButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EarnCoinFragment extends Fragment {
    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    private static final String ARGUMENT_LOGIN_KEY = "loginKey";
    TextView coinsText;
    ArrayList<EarnCoinTaskButton> tasks;
    EarnCoinTaskAdapter adapter;
    RecyclerView taskList;
    /**
     * Wall-clock milliseconds at the moment a web task was launched, paired with requiredSeconds
     * in onResume.
     */
    long openedAt;
    /**
     * Web task awaiting its completion check; cleared at the end of every onResume so a completion
     * is sent at most once per launch.
     */
    EarnCoinTaskButton pendingTask;
    /**
     * Minimum seconds a web task must stay open, taken from the "time" field of the last
     * successful loadTasks; it is 0 until then, so any elapsed time qualifies.
     */
    int requiredSeconds;
    private RewardedVideoAd rewardedAd;

    private LocalBroadcastManager localBroadcastManager;
    private String loginKey;
    /**
     * Task types other than rewardedVideo and web are ignored, as are web tasks whose action is
     * empty.
     */
    private TaskClickListener taskClickListener = task -> {
        switch (task.getType()) {
            case "rewardedVideo":
                loadRewardedAd();
                break;
            case "web":
                if (!TextUtils.isEmpty(task.getAction())) {
                    try {
                        // Timestamp and pending task are set before startActivity so they are
                        // already in place when onResume runs on return; if the launch throws,
                        // pendingTask is reset so no completion is posted.
                        openedAt = System.currentTimeMillis();
                        pendingTask = task;
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(task.getAction()));
                        startActivity(i);
                    } catch (Exception e) {
                        pendingTask = null;
                        showToast("We're unable to open the link.");
                    }
                }
                break;
        }
    };
    private RewardedVideoAdListener adListener = new RewardedVideoAdListener() {

        @Override
        public void onRewarded(RewardItem rewardItem) {
            // Only shows a message; no request is sent from this callback.
            showToast("Points will be credited in few minutes.");
        }

        @Override
        public void onRewardedVideoAdOpened() {

        }

        @Override
        public void onRewardedVideoStarted() {

        }

        @Override
        public void onRewardedVideoAdLoaded() {
            // Loading is only ever started by a tap, so the ad is shown the moment it is ready.
            rewardedAd.show();
        }

        @Override
        public void onRewardedVideoAdClosed() {

        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int i) {
            // The error code is ignored; every load failure gives the same message.
            showToast("We don't have any video to serve you! Try again later.");
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {

        }

        @Override
        public void onRewardedVideoCompleted() {

        }
    };
    public BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the update when the fragment is detached, since getContext is needed for the
            // string resource.
            if(intent != null && getContext() != null) {
                String coins = intent.getStringExtra("coins");
                coinsText.setText(getContext().getResources().getString(R.string.prompt_you_have_x_coins, coins));
            }
        }
    };

    private void loadRewardedAd() {
        showToast("Loading video...");
        // The result arrives asynchronously through adListener, which shows the ad on load.
        rewardedAd.loadAd(getResources().getString(R.string.video_reward_ad_placement_earn_coin_fragment),
                new AdRequest.Builder().build());
    }

    public EarnCoinFragment() {
    }

    public static EarnCoinFragment newInstance(String loginKey) {
        EarnCoinFragment fragment = new EarnCoinFragment();
        Bundle args = new Bundle();
        args.putString(ARGUMENT_LOGIN_KEY, loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    void showToast(String message) {
        // Async callbacks can fire after detach, so the toast is silently dropped when there is no
        // context.
        if (getContext() != null)
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            loginKey = getArguments().getString(ARGUMENT_LOGIN_KEY);
        }
        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        tasks = new ArrayList<>();
        // The adapter holds the same list instance that loadTasks clears and refills.
        adapter = new EarnCoinTaskAdapter(tasks, taskClickListener);
        UserDataStore userData = new UserDataStore(getContext());

        rewardedAd = MobileAds.getRewardedVideoAdInstance(getContext());
        rewardedAd.setRewardedVideoAdListener(adListener);
        // Tags ad requests with the username from UserDataStore.
        rewardedAd.setUserId(userData.getUsername());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_earn_coin, container, false);
        taskList = view.findViewById(R.id.list);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        taskList.setLayoutManager(layoutManager);
        taskList.setAdapter(adapter);
        coinsText = view.findViewById(R.id.total_coins);
        // Tasks and balance are fetched again every time the view is created.
        loadTasks();
        return view;
    }


    @Override
    public void onDestroy() {
        rewardedAd.destroy(getContext());
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        rewardedAd.pause(getContext());
        localBroadcastManager.unregisterReceiver(balanceReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        rewardedAd.resume(getContext());
        if (pendingTask != null) {
            long now = System.currentTimeMillis();
            // Integer division truncates toward whole seconds: 45300 ms gives 45 and passes a
            // requiredSeconds of 45, while 44999 ms gives 44 and fails.
            long elapsed = (now - openedAt) / 1000;
            // The loginKey travels in the query string, while the task id and type go in the POST
            // body via getParams.
            String url = "https://backend.example/ajax/earnCoinTask.php?action=done&__nonce=YOUR_NONCE&loginKey=" + loginKey;
            HashMap<String, String> params = new HashMap<>();
            params.put("id", pendingTask.getId());
            params.put("type", pendingTask.getType());
            // Success and error both reload the list, so the grid follows whatever the server now
            // reports.
            StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
                loadTasks();
            }, error -> {
                loadTasks();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    return params;
                }
            };

            // The web task only counts once it stayed open for the required time
            if (elapsed >= requiredSeconds) {
                showToast("Task Completed.");
                RequestManager
                        .getInstance(getContext())
                        .addToRequestQueue(request);
            } else {
                // Too short: no completion is sent, and the list is only refreshed.
                loadTasks();
            }
        }
        // Runs whether or not a task was pending, so a later resume never re-sends the same task.
        pendingTask = null;

        super.onResume();
        // Resumes balance updates that onPause unregistered.
        localBroadcastManager.registerReceiver(balanceReceiver, new IntentFilter("balanceUpdate"));
    }

    @Override
    public void onStart() {
        super.onStart();
        localBroadcastManager.registerReceiver(balanceReceiver, new IntentFilter("balanceUpdate"));
    }

    /**
     * POSTs to the task endpoint, then on status 200 rebuilds tasks, stores requiredSeconds and
     * writes the coin balance.
     */
    void loadTasks() {
        String url = "https://backend.example/ajax/earnCoinTask.php?action=get&__nonce=YOUR_NONCE&loginKey=" + loginKey;
        StringRequest request = new StringRequest(Request.Method.POST, url, body -> {
            try {
                // The list is emptied before parsing, but adapter.refresh runs only on the status
                // 200 path.
                tasks.clear();
                JSONObject response = new JSONObject(body);
                Gson gson = new Gson();
                if (response.getInt("status") == 200) {
                    JSONArray jsonArray = response.getJSONArray("data");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each array element is turned back into a JSON string so Gson can map it
                        // onto EarnCoinTaskButton.
                        EarnCoinTaskButton button = gson.fromJson(jsonArray.getJSONObject(i).toString(), EarnCoinTaskButton.class);
                        tasks.add(button);
                    }
                    // Kept for the next web-task check in onResume.
                    requiredSeconds = response.getInt("time");
                    coinsText.setText(coinsText.getResources().getString(R.string.prompt_you_have_x_coins, response.getString("coins")));
                    adapter.refresh();
                }
            } catch (JSONException ignore) {
            }
        }, error -> {

        });
        RequestManager.getInstance(getContext()).addToRequestQueue(request);
    }

    /**
     * Implemented by the lambda above and handed to the adapter, which reports taps through it.
     */
    public interface TaskClickListener {
        public void onTaskClick(EarnCoinTaskButton task);
    }
}

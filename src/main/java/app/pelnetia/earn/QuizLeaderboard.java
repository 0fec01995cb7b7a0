/*
 * Shows a quiz's leaderboard as tabs whose list comes from the server. onCreate sets up the
 * toolbar and pager, reads the quiz id and participate id from the intent, then posts for the tab
 * list. Each returned tab becomes a LeaderboardFragment built from the login key, the tab's type
 * and both ids, and the tab's title labels it. Pressing back with an empty fragment back stack
 * opens MainActivity and finishes this activity and those below it with the same affinity.
 */
package app.pelnetia.earn;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.helper.TabsPagerAdapter;
import app.pelnetia.earn.inc.model.Quiz;
import app.pelnetia.earn.leaderboard.LeaderboardFragment;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizLeaderboard extends AppCompatActivity implements LeaderboardFragment.OnFragmentInteractionListener {
    LoginSession sessionManager;
    ViewPager viewPager;
    TabLayout tabLayout;
    int quizId, participateId;

    /**
     * Without the "quiz" extra, quizId and participateId stay 0. participateId takes the quiz's
     * participate id, which every tab fragment receives.
     */
    void readQuizIntent() {
        Intent intent = getIntent();
        if (intent.hasExtra("quiz")) {
            Quiz quiz = new Gson().fromJson(intent.getStringExtra("quiz"), Quiz.class);
            quizId = quiz.getQuizId();
            participateId = quiz.getParticipateId();
        }
    }

    /**
     * The adapter is attached to the pager only after a status-200 response has added every tab.
     * With any other status, unparsable JSON or a network error, the pager has no adapter.
     */
    void loadLeaderboardTabs() {
        TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager());
        String privateKey = sessionManager.getPrivateKey();
        String url = "https://quiz-server.example/ajax/quiz.php?action=leaderboard_tab&__nonce=NONCE_PLACEHOLDER&loginKey=" + privateKey;

        final Map<String, String> params = new HashMap<>();
        params.put("quizId", String.valueOf(quizId));
        StringRequest tabsRequest = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject object = new JSONObject(response);
                if (object.getInt("status") == 200) {
                    JSONArray tabs = object.getJSONArray("data");
                    for (int i = 0; i < tabs.length(); i++) {
                        JSONObject tabObj = tabs.getJSONObject(i);
                        // Each tab object needs "type" and "title" strings; if either is missing,
                        // a JSONException stops the loop before the adapter is set.
                        LeaderboardFragment fragment = LeaderboardFragment.newInstance(privateKey, tabObj.getString("type"), quizId, participateId);
                        adapter.addFragment(fragment, tabObj.getString("title"));
                    }
                    viewPager.setAdapter(adapter);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {

        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        RequestManager.getInstance(this).addToRequestQueue(tabsRequest);
    }

    @Override
    public void onBackPressed() {
        // With nothing on the fragment back stack, back returns to a new MainActivity; otherwise
        // it pops the stack as usual.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            startActivity(new Intent(this, MainActivity.class));
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_leaderboard);
        CoordinatorLayout coordinatorLayout = findViewById(R.id.container);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.title_leaderboard));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        sessionManager = new LoginSession(this);
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tablayout);
        // The tab layout is linked before the pager has an adapter; the tab labels appear once
        // loadLeaderboardTabs sets the adapter with the titles given to addFragment.
        tabLayout.setupWithViewPager(viewPager);

        // Must run before loadLeaderboardTabs, which sends quizId and passes participateId to each
        // tab.
        readQuizIntent();
        loadLeaderboardTabs();
    }
}

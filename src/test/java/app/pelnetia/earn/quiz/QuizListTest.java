/*
 * Tests the quiz list fragment inside QuizHost, a bare activity that adds QuizFragment with the
 * account's login key and records the earn requests the fragment raises. open waits until the
 * first row's list has a bound card. card and counter then read the views by title and by id, and
 * border pulls the stroke colour out of a layer-list background by reflection. Balances are
 * checked both on the screen's counters and on the server account, because the counters change
 * from broadcasts, refreshes and purchases. General knowledge is quiz 1 with a fee of 20; Cricket
 * corner is quiz 2.
 */
package app.pelnetia.earn.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.pelnetia.earn.Host;
import app.pelnetia.earn.QuizIntroActivity;
import app.pelnetia.earn.QuizPlayActivity;
import app.pelnetia.earn.R;
import app.pelnetia.earn.gamezone.QuizFragment;
import app.pelnetia.earn.inc.helper.QuizAdapter;
import app.pelnetia.earn.inc.layout.buttonWithTopIcon;
import app.pelnetia.earn.inc.model.Quiz;
import backend.Accounts;

@RunWith(RobolectricTestRunner.class)
public class QuizListTest {

    /** Stands in for MainActivity: takes the earn requests and hands results on to the fragment, as GameZoneFragment does for request 2. */
    public static class QuizHost extends AppCompatActivity implements QuizFragment.OnCoinEarnListener {
        /**
         * Earn requests in arrival order; the tests read them to see which taps and results asked
         * for coins.
         */
        final List<String> earnRequests = new ArrayList<>();
        QuizFragment fragment;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(View.generateViewId());
            setContentView(frame);
            // The login key comes from the intent extra that open puts there.
            fragment = QuizFragment.newInstance(getIntent().getStringExtra("loginKey"));
            // commitNow adds the fragment synchronously, so it is attached by the time setup
            // returns.
            getSupportFragmentManager().beginTransaction().add(frame.getId(), fragment).commitNow();
        }

        @Override
        public void onEarnRequested(String type) {
            earnRequests.add(type);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // The intro is started for result from this activity, so without this forwarding the
            // results the earn test sends would never reach the fragment.
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    static QuizHost open(Accounts.Account account) throws Exception {
        QuizHost host = Robolectric.buildActivity(QuizHost.class, new Intent().putExtra("loginKey", account.key)).setup().get();
        LinearLayout rows = host.findViewById(R.id.content);
        // The rows and their cards come from the server after setup, so the wait is for the first
        // row's list to have a bound card.
        Host.await(() -> rows.getChildCount() > 0 && ((RecyclerView) rows.getChildAt(0).findViewById(R.id.list)).getChildCount() > 0);
        return host;
    }

    static String counter(Activity activity, int id) {
        return ((buttonWithTopIcon) activity.findViewById(id)).getText();
    }

    static View card(QuizHost host, String title) {
        LinearLayout rows = host.findViewById(R.id.content);
        // Only cards a RecyclerView has laid out are its children, so a card that is not laid out
        // is not found and the method returns null.
        for (int r = 0; r < rows.getChildCount(); r++) {
            RecyclerView list = rows.getChildAt(r).findViewById(R.id.list);
            for (int i = 0; i < list.getChildCount(); i++) {
                View card = list.getChildAt(i);
                if (title.equals(((TextView) card.findViewById(R.id.title)).getText().toString())) {
                    return card;
                }
            }
        }
        return null;
    }

    /** The border colour of the view's background, a layer list whose "background" layer is the bordered shape. */
    static int border(View view) {
        GradientDrawable shape = (GradientDrawable) ((LayerDrawable) view.getBackground()).findDrawableByLayerId(R.id.background);
        // The stroke colours sit in GradientDrawable's private state; the default colour is the
        // one drawn in the normal state.
        return ((ColorStateList) ReflectionHelpers.getField(ReflectionHelpers.getField(shape, "mGradientState"), "mStrokeColors")).getDefaultColor();
    }

    @Test
    public void listShowsTheRowsAndCountersAndRefreshesAfterAJoin() throws Exception {
        Accounts.Account account = QuizServer.signIn("Lena List");
        QuizHost host = open(account);

        LinearLayout rows = host.findViewById(R.id.content);
        assertEquals(2, rows.getChildCount());
        assertEquals("Live now", ((TextView) rows.getChildAt(0).findViewById(R.id.rowLabel)).getText().toString());
        assertEquals(2, ((RecyclerView) rows.getChildAt(0).findViewById(R.id.list)).getChildCount());
        View card = card(host, "General knowledge");
        assertEquals("20", ((TextView) card.findViewById(R.id.entreeFee)).getText().toString());
        // One second of main-looper time passes before the prize text is read, and only its ending
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((TextView) card.findViewById(R.id.prize)).getText().toString().endsWith("500"));
        // The first unit of the time left is days for quiz 1 and hours for quiz 2, which closes
        // sooner.
        assertEquals("Day", ((TextView) card.findViewById(R.id.timeLeftFirstLabel)).getText().toString());
        assertEquals("Hour", ((TextView) card(host, "Cricket corner").findViewById(R.id.timeLeftFirstLabel)).getText().toString());
        assertEquals("100", counter(host, R.id.total_coins));
        assertEquals("3", counter(host, R.id.total_hearts));
        assertEquals(ContextCompat.getColor(host, R.color.colorCoin), border(host.findViewById(R.id.total_coins).findViewById(R.id.btnLayout)));

        // MainActivity's balance refresh sends the counters.
        LocalBroadcastManager.getInstance(host).sendBroadcast(new Intent("balanceUpdate").putExtra("coins", "1250").putExtra("hearts", "5"));
        // The broadcast sends 1250 and the counter shows 1,250, so the counter formats with
        // grouping.
        Host.await(() -> counter(host, R.id.total_coins).equals("1,250"));
        assertEquals("5", counter(host, R.id.total_hearts));

        // Joined elsewhere: pull to refresh brings the list and counters up to date.
        QuizServer.call(account, "join_quiz", "quizId", "1");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) host.fragment.getView();
        // The refresh listener is private to SwipeRefreshLayout, so it is fetched by reflection
        // and called directly rather than faking a swipe; the fragment's root view is that layout.
        java.lang.reflect.Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(swipe)).onRefresh();
        // 80 is the 100 coins less quiz 1's fee of 20.
        Host.await(() -> counter(host, R.id.total_coins).equals("80"));
        // The joined quiz hides its participate button and gets the orange border, while the other
        // card keeps its button and the primary border.
        assertEquals(View.GONE, card(host, "General knowledge").findViewById(R.id.participateBtn).getVisibility());
        assertEquals(View.VISIBLE, card(host, "Cricket corner").findViewById(R.id.participateBtn).getVisibility());
        assertEquals(ContextCompat.getColor(host, R.color.colorOrange), border(card(host, "General knowledge").findViewById(R.id.quiz_card_layout)));
        assertEquals(ContextCompat.getColor(host, R.color.colorPrimary), border(card(host, "Cricket corner").findViewById(R.id.quiz_card_layout)));
    }

    @Test
    public void aCardReboundToAnotherQuizShowsThatQuizAlone() throws Exception {
        Accounts.Account account = QuizServer.signIn("Rhea Rebind");
        RecyclerView list = ((LinearLayout) open(account).findViewById(R.id.content)).getChildAt(0).findViewById(R.id.list);
        // A live coin quiz closing in 5 hours, then a cash quiz closing in 2 days that is not live.
        ArrayList<Quiz> quizzes = new ArrayList<>();
        quizzes.add(new Gson().fromJson(QuizServer.quiz(account, 2), Quiz.class));
        // Quiz 1 with live forced to false, so binding it has to undo what the live quiz set.
        quizzes.add(new Gson().fromJson(new JSONObject(QuizServer.quiz(account, 1)).put("live", false).toString(), Quiz.class));
        QuizAdapter adapter = new QuizAdapter(quizzes, null);
        QuizAdapter.QuizViewHolder holder = adapter.createViewHolder(list, 0);
        // A second holder is bound to the coin quiz and left there, to show which card that quiz's
        // closing timer hides.
        QuizAdapter.QuizViewHolder closed = adapter.createViewHolder(list, 0);
        TextView prize = holder.itemView.findViewById(R.id.prize);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(closed, 0);
        assertNotNull(prize.getCompoundDrawablesRelative()[0]);
        adapter.onBindViewHolder(holder, 1);
        // Rebinding the first holder to the cash quiz removes the coin icon and empties the live
        // text.
        assertNull(prize.getCompoundDrawablesRelative()[0]);
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.liveText)).getText().toString());

        // The coin quiz closes: it hides its own card, not the one rebound to the cash quiz; that
        // card, rebound to the cash quiz as well, shows again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(301));
        assertEquals(View.VISIBLE, holder.itemView.getVisibility());
        assertEquals("Day", ((TextView) holder.itemView.findViewById(R.id.timeLeftFirstLabel)).getText().toString());
        assertEquals(View.GONE, closed.itemView.getVisibility());
        // Binding sets visibility again, so a card hidden by a closed quiz does not stay hidden
        // when it is reused.
        adapter.onBindViewHolder(closed, 1);
        assertEquals(View.VISIBLE, closed.itemView.getVisibility());
    }

    @Test
    public void offlineTheLoadingShimmerStops() throws Exception {
        Accounts.Account account = QuizServer.signIn("Otto Offline");
        // Set before the activity is built, so the very first load fails.
        System.setProperty("backend.url", "http://localhost:9");
        QuizHost host = Robolectric.buildActivity(QuizHost.class, new Intent().putExtra("loginKey", account.key)).setup().get();
        // The wait passes only if the fragment hides its loading view when the load fails, not
        // just when it succeeds.
        Host.await(() -> host.findViewById(R.id.loading).getVisibility() == View.GONE);
    }

    @Test
    public void earnCoinTapsAndTheIntroResultsReachTheHost() throws Exception {
        QuizHost host = open(QuizServer.signIn("Eshan Earn"));

        host.findViewById(R.id.earnFreeCoinBtn).performClick();
        host.findViewById(R.id.total_coins).performClick();
        // The earn button and the coins counter both raise earn_coin.
        assertEquals(List.of("earn_coin", "earn_coin"), host.earnRequests);

        card(host, "Cricket corner").findViewById(R.id.participateBtn).performClick();
        Intent intro = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(QuizIntroActivity.class.getName(), intro.getComponent().getClassName());
        // The coin extra is the counter's 100, the value the intro compares with the fee.
        assertEquals(100, intro.getIntExtra("coin", 0));
        assertEquals(2, new JSONObject(intro.getStringExtra("quiz")).getInt("quizId"));

        // The intro's earn-free-coins result asks the host for coins; a join opens the play screen.
        shadowOf(host).receiveResult(intro, 3, new Intent().putExtra("quiz", intro.getStringExtra("quiz")));
        assertEquals("earn_coin", host.earnRequests.get(2));
        // RESULT_OK with the quiz extra starts QuizPlayActivity.
        shadowOf(host).receiveResult(intro, Activity.RESULT_OK, new Intent().putExtra("quiz", intro.getStringExtra("quiz")));
        assertEquals(QuizPlayActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aHeartBoughtWithCoinsCostsTheHeartCost() throws Exception {
        Accounts.Account account = QuizServer.signIn("Hari Heart");
        QuizHost host = open(account);

        host.findViewById(R.id.total_hearts).performClick();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.coinBtn);
        // The coin button shows the heart cost of 50.
        assertEquals("50", ((buttonWithTopIcon) dialog).getText());
        dialog.performClick();
        // The counters change before the server is reached: 100 - 50 = 50 coins and 3 + 1 = 4
        // hearts.
        assertEquals("50", counter(host, R.id.total_coins));
        assertEquals("4", counter(host, R.id.total_hearts));
        // The server catches up later, so its heart count is awaited.
        Host.await(() -> account.hearts == 4);
        assertEquals(50, account.coins);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withCoinsUnderTheCostOnlyTheVideoIsOfferedAndItFailsQuietlyOffline() throws Exception {
        Accounts.Account account = QuizServer.signIn("Vera Video");
        // 30 coins is under the heart cost of 50.
        account.coins = 30;
        QuizHost host = open(account);

        host.findViewById(R.id.total_hearts).performClick();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.coinBtn).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.videoBtn).performClick();
        assertEquals("Loading video...", ShadowToast.getTextOfLatestToast());
        // Offline the served ads library never gets a video: nothing is credited and nothing breaks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After ten seconds of main-looper time with no video loaded, both the counter and the
        // server still hold 30.
        assertEquals("30", counter(host, R.id.total_coins));
        assertEquals(30, account.coins);
    }
}

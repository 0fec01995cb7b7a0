/*
 * Tests the quiz intro screen against the test backend, with a fresh QuizServer account in each
 * test. open builds the intent the list sends (the quiz JSON, the coins on screen and the reveal
 * origin) and runs the activity through setup. The join tests read both the screen and the
 * account's balance on the server, so a fee is shown to be taken exactly once or not at all.
 * Result codes link the screen to the list: RESULT_OK with the joined quiz, or 3 from the
 * earn-free-coins button. Ads and the rank breakup rows are driven through the activity's private
 * fields and the adapter directly.
 */
package app.pelnetia.earn.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.pelnetia.earn.Host;
import app.pelnetia.earn.QuizIntroActivity;
import app.pelnetia.earn.R;
import app.pelnetia.earn.bonus.DashboardFragment;
import app.pelnetia.earn.inc.helper.RankBreakupAdapter;
import app.pelnetia.earn.inc.model.RankBreakup;
import backend.Accounts;
import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class QuizIntroTest {

    /** The intro as the list opens it: the quiz card, the coins the list shows and the tap point. */
    static QuizIntroActivity open(Accounts.Account account, int quizId, int coins) throws Exception {
        // The coin extra is what the screen compares with the fee to choose between join and earn;
        // the server makes its own check against the account's balance, as the stale-coins test
        // shows.
        Intent intent = new Intent().putExtra("quiz", QuizServer.quiz(account, quizId)).putExtra("coin", coins)
                .putExtra("EXTRA_CIRCULAR_REVEAL_X", 200).putExtra("EXTRA_CIRCULAR_REVEAL_Y", 440);
        // setup runs create, start and resume, so the views are filled from the extras before the
        // tests read them.
        return Robolectric.buildActivity(QuizIntroActivity.class, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void withTheFeeCoveredTheJoinTakesTheFeeAndReturnsTheEntry() throws Exception {
        Accounts.Account account = QuizServer.signIn("Jai Join");
        QuizIntroActivity intro = open(account, 1, 100);

        // Title, fee and duration come from the quiz JSON in the intent; the prompts put the fee
        // of 20 and the 60 seconds into their format strings.
        assertEquals("General knowledge", text(intro, R.id.title));
        assertEquals("20", text(intro, R.id.entree_fee));
        assertEquals(intro.getString(R.string.prompt_you_get_x_seconds, 60), text(intro, R.id.duration));
        assertEquals(intro.getString(R.string.tap_btn_to_start_quiz_amount_deducted_from_wallet, 20), text(intro, R.id.participate_prompt));
        // With 100 coins against a fee of 20 there is nothing to earn, so the coins-needed panel
        // stays hidden.
        assertEquals(View.GONE, intro.findViewById(R.id.coins_needed).getVisibility());

        intro.findViewById(R.id.startQuizBtn).performClick();
        // The second start button is hidden as soon as the tap lands, before the server has
        // answered.
        assertEquals(View.GONE, intro.findViewById(R.id.startQuizBtn1).getVisibility());
        Host.await(intro::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        // The result carries the quiz as JSON, including the participation id the server assigned.
        JSONObject quiz = new JSONObject(shadowOf(intro).getResultIntent().getStringExtra("quiz"));
        assertEquals(1, quiz.getInt("quizId"));
        assertTrue(quiz.getInt("participateId") > 0);
        // 100 - 20 = 80 on the server, so the fee was taken once.
        assertEquals(80, account.coins);
    }

    @Test
    public void aRecreatedIntroShowsOneOfferList() throws Exception {
        Accounts.Account account = QuizServer.signIn("Rhea Rotate");
        // A second activity from the same intent, set up and then recreated, so its fragment
        // manager restores the fragments before onCreate runs again.
        QuizIntroActivity intro = Robolectric.buildActivity(QuizIntroActivity.class, open(account, 1, 100).getIntent())
                .setup().recreate().get();
        // A count of two would mean onCreate added a new DashboardFragment beside the restored
        // one.
        assertEquals(1, intro.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof DashboardFragment).count());
    }

    @Test
    public void underTheFeeItShowsTheCoinsNeededAndTheWaysToEarnThem() throws Exception {
        Accounts.Account account = QuizServer.signIn("Uma Under");
        QuizIntroActivity intro = open(account, 3, 100);

        assertEquals(View.VISIBLE, intro.findViewById(R.id.coins_needed).getVisibility());
        // Quiz 3 is 50 coins out of reach with the 100 passed in.
        assertEquals(intro.getString(R.string.prompt_you_need_x_coins, 50), text(intro, R.id.coins_needed_text));
        assertEquals(intro.getString(R.string.action_watch_n_video, 5), text(intro, R.id.watchVideoBtnText));
        assertEquals(View.GONE, intro.findViewById(R.id.startQuizBtn).getVisibility());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.watchVideoBtn).getVisibility());

        // The earn button leaves with result code 3, which the list turns into an earn_coin
        // request; nothing is joined, so the balance stays at 100.
        intro.findViewById(R.id.earnFreeCoinBtn).performClick();
        assertTrue(intro.isFinishing());
        assertEquals(3, shadowOf(intro).getResultCode());
        assertEquals(100, account.coins);
    }

    @Test
    public void theServerJoinsOnlyWithCoinsAtOrOverTheFee() throws Exception {
        Accounts.Account account = QuizServer.signIn("Sam Stale");
        QuizIntroActivity intro = open(account, 1, 100);
        // The screen still goes by the 100 coins from the extra and lets the tap through, while
        // the server's balance drops to 19, under the fee of 20.
        account.coins = 19;

        intro.findViewById(R.id.startQuizBtn).performClick();
        // The 1 is the fee of 20 less the 19 on the account.
        Host.await(() -> "You need 1 more coins to join this quiz.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(intro.isFinishing());
        assertEquals(19, account.coins);
        // After the refusal the progress bar is hidden and the start button is back, so the join
        // can be tried again.
        assertEquals(View.GONE, intro.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.startQuizBtn).getVisibility());

        account.coins = 20;
        intro.findViewById(R.id.startQuizBtn).performClick();
        Host.await(intro::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        // A balance exactly at the fee joins and leaves 0.
        assertEquals(0, account.coins);
    }

    @Test
    public void aJoinThatCannotReachTheServerSaysSoAndCanBeTriedAgain() throws Exception {
        Accounts.Account account = QuizServer.signIn("Nia Nonet");
        QuizIntroActivity intro = open(account, 1, 100);
        // Set after the screen is open, so only the join request goes to this unreachable backend
        // address.
        System.setProperty("backend.url", "http://localhost:1");

        intro.findViewById(R.id.startQuizBtn).performClick();
        Host.await(() -> intro.getString(R.string.error_no_internet_connection).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, intro.findViewById(R.id.startQuizBtn).getVisibility());
        // After Backend.start() the same button joins and takes the fee of 20, leaving 80.
        Backend.start();
        intro.findViewById(R.id.startQuizBtn).performClick();
        Host.await(intro::isFinishing);
        assertEquals(80, account.coins);
    }

    @Test
    public void eachWatchedVideoAddsItsCoinsAndTheNextVideoIsANewAd() throws Exception {
        QuizIntroActivity intro = open(QuizServer.signIn("Vic Video"), 3, 100);
        // The ad and its callback are private fields, read by reflection so the reward flow can
        // run without an ad being served.
        RewardedAd shown = ReflectionHelpers.getField(intro, "rewardedAd");
        RewardedAdCallback ad = ReflectionHelpers.getField(intro, "rewardedAdCallback");

        ad.onRewardedAdOpened();
        ad.onUserEarnedReward(new RewardItem() {
            public String getType() { return "coins"; }
            public int getAmount() { return 10; }
        });
        // The three calls come in the order the ads library makes them; the reward of 10 brings
        // the shortfall from 50 down to 40.
        ad.onRewardedAdClosed();
        assertEquals(intro.getString(R.string.prompt_you_need_x_coins, 40), text(intro, R.id.coins_needed_text));
        // Closing puts a new RewardedAd instance in the field, so the next video is not the one
        // just shown.
        assertNotSame(shown, ReflectionHelpers.getField(intro, "rewardedAd"));
    }

    @Test
    public void theRankBreakupDialogListsThePrizesByRank() throws Exception {
        QuizIntroActivity intro = open(QuizServer.signIn("Rita Rank"), 1, 100);

        intro.findViewById(R.id.rankBreakupBtn).performClick();
        // The dialog fills its list from the server, so the rows only appear after the wait below.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        RecyclerView list = (RecyclerView) dialog;
        Host.await(() -> list.getChildCount() == 3);
        assertEquals("1st", ((TextView) list.getChildAt(0).findViewById(R.id.rank)).getText().toString());
        assertEquals("250", ((TextView) list.getChildAt(0).findViewById(R.id.payout)).getText().toString());
        // The third row covers a range of ranks and shows it as one label.
        assertEquals("3rd - 5th", ((TextView) list.getChildAt(2).findViewById(R.id.rank)).getText().toString());
        // The loading view is hidden once the rows have arrived.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.loading).getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRankRowReboundFromACoinPrizeToACashPrizeHasNoCoinIcon() throws Exception {
        Accounts.Account account = QuizServer.signIn("Cora Coin");
        ArrayList<RankBreakup> rows = new ArrayList<>();
        for (String quizId : new String[] {"2", "1"}) {
            // The first prize row of each quiz's breakup: quiz 2 with coin prizes, then quiz 1
            // with cash prizes, parsed into the model the adapter takes.
            String row = QuizServer.call(account, "rank_breakup", "quizId", quizId).getJSONArray("data").get(0).toString();
            rows.add(new Gson().fromJson(row, RankBreakup.class));
        }
        RecyclerView.Adapter adapter = new RankBreakupAdapter(rows);
        // One holder is bound twice, as a recycled row is, so a drawable left over from the first
        // bind would show up on the second.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        TextView payout = holder.itemView.findViewById(R.id.payout);
        adapter.onBindViewHolder(holder, 0);
        assertNotNull(payout.getCompoundDrawablesRelative()[0]);
        adapter.onBindViewHolder(holder, 1);
        // The start drawable is cleared when the row is bound to a cash prize.
        assertNull(payout.getCompoundDrawablesRelative()[0]);
    }
}

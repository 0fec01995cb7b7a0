/*
 * Plays quiz 1 on QuizPlayActivity under Robolectric against the backend. The server entry is made
 * through QuizServer, and the activity is built with the quiz card as its "quiz" extra. Tests then
 * tap answer rows and move the main-looper clock by hand, so the quiz timer, the delayed step to
 * the next question and the game-over results all run. Helpers read the screen's views and use
 * Host.await for anything that waits on a server reply. The tests cover a full play, running out
 * of hearts with the coin and video offers, the timer running out, leaving early and a submit that
 * cannot reach the server.
 */
package app.pelnetia.earn.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import app.pelnetia.earn.Host;
import app.pelnetia.earn.QuizLeaderboard;
import app.pelnetia.earn.QuizPlayActivity;
import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.layout.buttonWithTopIcon;
import app.pelnetia.earn.inc.layout.quiz_answer;
import backend.Accounts;

@RunWith(RobolectricTestRunner.class)
public class QuizPlayTest {

    /** Frames only when the clock moves: else each timer tick's bar animation runs the clock on to the quiz's end. */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** The play screen as the list opens it after a join of quiz 1, with its first question up. */
    static QuizPlayActivity play(Accounts.Account account) throws Exception {
        return screen(account).get();
    }

    /** The same screen's controller, through which a test leaves it. */
    static ActivityController<QuizPlayActivity> screen(Accounts.Account account) throws Exception {
        // The entry exists on the server before the activity is built. The card is read after the
        // join, so it is the one an account that has joined sees.
        QuizServer.call(account, "join_quiz", "quizId", "1");
        Intent intent = new Intent().putExtra("quiz", QuizServer.quiz(account, 1));
        // setup() takes the activity through create, start, resume and visible, so its first loads
        // have already started when this returns.
        ActivityController<QuizPlayActivity> screen = Robolectric.buildActivity(QuizPlayActivity.class, intent).setup();
        // The screen is ready once four answer rows are bound and the hearts button no longer
        // shows "...". Assertions on hearts made right after play would otherwise read that text.
        Host.await(() -> answers(screen.get()).getChildCount() == 4 && !"...".equals(hearts(screen.get())));
        return screen;
    }

    static RecyclerView answers(QuizPlayActivity activity) {
        return activity.findViewById(R.id.answers);
    }

    static String hearts(QuizPlayActivity activity) {
        return ((buttonWithTopIcon) activity.findViewById(R.id.total_hearts)).getText();
    }

    static String question(QuizPlayActivity activity) {
        return ((TextView) activity.findViewById(R.id.questionTitle)).getText().toString();
    }

    /** Taps the answer once it shows and waits for the answers to be marked. */
    static quiz_answer answer(QuizPlayActivity activity, int index) throws Exception {
        // Waiting for a row that is not selected keeps the tap from landing before the row exists,
        // or while it still shows as selected. That way the second wait proves this tap was taken.
        Host.await(() -> answers(activity).getChildAt(index) != null && !((quiz_answer) answers(activity).getChildAt(index)).isSelected());
        answers(activity).getChildAt(index).performClick();
        Host.await(() -> answers(activity).getChildAt(index) != null && ((quiz_answer) answers(activity).getChildAt(index)).isSelected());
        // The row is read again after the wait instead of kept from before the tap, so the caller
        // gets the row as it stands once marked.
        return (quiz_answer) answers(activity).getChildAt(index);
    }

    static String score(QuizPlayActivity activity) {
        return ((TextView) activity.findViewById(R.id.total_score)).getText().toString();
    }

    /** Lets the time pass in steps, as a device's clock does, so the quiz timer ticks on the way. */
    static void later(long millis) {
        // This takes ceil(millis / 50) steps of 50 ms. For example, 3000 gives 60 idles, 1210
        // would give 25 (1250 ms), and 0 gives none.
        for (long step = 0; step < millis; step += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static int textColor(View answer) {
        return ((TextView) answer.findViewById(R.id.text)).getCurrentTextColor();
    }

    /** The fill colour of the answer's bar. */
    static int barColor(View answer) {
        // The progress drawable must be a LayerDrawable whose background layer is a
        // GradientDrawable, or the casts throw. The default colour of its ColorStateList is the
        // colour the answer was painted.
        LayerDrawable bar = (LayerDrawable) ((ProgressBar) answer.findViewById(R.id.progressBar)).getProgressDrawable();
        return ((GradientDrawable) bar.findDrawableByLayerId(android.R.id.background)).getColor().getDefaultColor();
    }

    @Test
    public void aPlayThroughMarksTheAnswersUsesAHeartForTheWrongOneAndEndsOnTheLeaderboard() throws Exception {
        Accounts.Account account = QuizServer.signIn("Pia Play");
        QuizPlayActivity activity = play(account);
        int white = ContextCompat.getColor(activity, R.color.colorWhite);
        int muted = ContextCompat.getColor(activity, R.color.colorMutedDark);
        assertEquals("Which planet is the largest in the solar system?", question(activity));
        // The first question and a full three hearts show that the screen loaded this account's
        // new entry.
        assertEquals("3", hearts(activity));

        // Answer 1 is the right one here. Afterwards the chosen row has white text and the success
        // colour on its bar, while the other rows have muted text and a white bar.
        quiz_answer jupiter = answer(activity, 1);
        assertEquals(white, textColor(jupiter));
        assertEquals(muted, textColor(answers(activity).getChildAt(0)));
        assertEquals(ContextCompat.getColor(activity, R.color.colorSuccessLight), barColor(jupiter));
        assertEquals(white, barColor(answers(activity).getChildAt(0)));
        // The vote count includes at least this tap.
        assertTrue(jupiter.getVoted() >= 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.factContainer).getVisibility());
        // Three seconds of clock bring on the next question, and Host.await covers the time its
        // load takes.
        later(3000);
        Host.await(() -> question(activity).equals("How many continents are there?"));

        // Answer 0 is wrong here. Row 2 also turns white as the right answer, while the rest stay
        // muted.
        quiz_answer five = answer(activity, 0);
        assertEquals(white, textColor(five));
        assertEquals(white, textColor(answers(activity).getChildAt(2)));
        assertEquals(muted, textColor(answers(activity).getChildAt(1)));
        later(3000);
        // The heart is spent on the backend's account about three seconds after the wrong answer.
        // The hearts label shows 2 only about a second after that.
        Host.await(() -> account.hearts == 2);
        later(1000);
        assertEquals("2", hearts(activity));
        later(2000);
        Host.await(() -> question(activity).startsWith("Which gas"));

        answer(activity, 0);
        later(3000);
        Host.await(() -> question(activity).startsWith("What is the boiling"));
        answer(activity, 1);
        later(3000);

        // The score text turns to digits only once the game-over results are filled in.
        Host.await(() -> score(activity).matches("\\d+"));
        assertEquals("3", ((TextView) activity.findViewById(R.id.correct_answers)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.incorrect_answers)).getText().toString());
        int score = Integer.parseInt(score(activity));
        // 10 + 20 + 20 for the right answers, and three quarters of the nearly 60 seconds left.
        assertTrue(String.valueOf(score), score >= 50 + 42 && score <= 50 + 45);
        // The shown score equals the leaderboard's point, so the screen shows what the server
        // kept.
        assertEquals(score, point(account, 1));

        later(3000);
        // Three more seconds after the results, the screen starts QuizLeaderboard with the same
        // quiz card and finishes itself.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuizLeaderboard.class.getName(), next.getComponent().getClassName());
        assertEquals(1, new JSONObject(next.getStringExtra("quiz")).getInt("quizId"));
        assertTrue(activity.isFinishing());
    }

    /** The account's points on the quiz's top leaderboard. */
    static int point(Accounts.Account account, int quizId) throws Exception {
        // Finds the account by username in the "data" rows of the top leaderboard. A missing
        // account fails the test instead of returning 0, so a result of 0 means the entry was
        // ranked with no points.
        JSONArray rows = QuizServer.call(account, "leaderboard", "quizId", String.valueOf(quizId), "type", "top").getJSONArray("data");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("username").equals(account.username)) {
                return rows.getJSONObject(i).getInt("point");
            }
        }
        throw new AssertionError("not ranked");
    }

    /** ACCOUNT's play screen with no heart left and its first answer wrong: the life dialog is up. */
    static QuizPlayActivity outOfLives(Accounts.Account account) throws Exception {
        // The value is set on the backend's account before the screen opens, so the screen loads
        // zero hearts.
        account.hearts = 0;
        QuizPlayActivity activity = play(account);
        // Answer 0 of the first question is wrong, as the play-through shows. Three seconds later
        // the life dialog is up.
        answer(activity, 0);
        later(3000);
        return activity;
    }

    @Test
    public void withNoHeartLeftAWrongAnswerOffersOneForCoinsWhichIsSpentAtOnce() throws Exception {
        Accounts.Account account = QuizServer.signIn("Noor Nohearts");
        QuizPlayActivity activity = outOfLives(account);
        View coinButton = ShadowDialog.getLatestDialog().findViewById(R.id.coinBtn);
        assertEquals(View.VISIBLE, coinButton.getVisibility());
        // Buying the heart lowers the coins to 30 while hearts stay at 0. The heart goes on the
        // wrong answer at once, and play moves on to the second question.
        coinButton.performClick();
        Host.await(() -> account.coins == 30);
        assertEquals(0, account.hearts);
        assertEquals("30", ((buttonWithTopIcon) activity.findViewById(R.id.total_coins)).getText());
        Host.await(() -> question(activity).equals("How many continents are there?"));

        // Wrong again with 30 coins: no coin offer; closing the dialog ends the quiz.
        answer(activity, 0);
        later(3000);
        // Thirty coins are not enough for another heart, so the dialog's coin button is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.coinBtn).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gameOverScreen).getVisibility());
        // The results are filled in after about 1.2 s of clock, with Host.await covering the
        // server's reply.
        later(1200);
        Host.await(() -> score(activity).matches("\\d+"));
        // No answer was right, so both the shown score and the ranked point are 0.
        assertEquals("0", score(activity));
        assertEquals(0, account.hearts);
        assertEquals(0, point(account, 1));
    }

    @Test
    public void theTimerEndsTheQuizAndTheScoreHasNoTimeLeftInIt() throws Exception {
        Accounts.Account account = QuizServer.signIn("Tom Timer");
        QuizPlayActivity activity = play(account);

        // Only the first question is answered, and answered rightly.
        answer(activity, 1);
        later(3000);
        Host.await(() -> question(activity).equals("How many continents are there?"));
        // Sixty seconds without an answer let the quiz timer run out on the second question.
        later(60000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gameOverScreen).getVisibility());
        later(1200);
        Host.await(() -> score(activity).matches("\\d+"));
        // 10 is the first question's points alone. With the timer at 0, no time part is added.
        assertEquals("10", score(activity));
        assertEquals("0", ((TextView) activity.findViewById(R.id.timerText)).getText().toString());
        assertEquals(10, point(account, 1));
        // No wrong answer was given, so all three hearts remain.
        assertEquals(3, account.hearts);
    }

    @Test
    public void aQuizLeftWithItsTimerRunningEndsNothingAfterwards() throws Exception {
        Accounts.Account account = QuizServer.signIn("Lee Leaver");
        ActivityController<QuizPlayActivity> screen = screen(account);

        // Destroying the activity with its timer running must stop that timer: 61 s later there is
        // no game-over screen and no leaderboard start. Views of a destroyed activity stay
        // readable under Robolectric.
        screen.pause().stop().destroy();
        later(61000);
        assertEquals(View.GONE, screen.get().findViewById(R.id.gameOverScreen).getVisibility());
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test
    public void aVideoClosedBeforeItsRewardEndsTheQuiz() throws Exception {
        QuizPlayActivity activity = outOfLives(QuizServer.signIn("Val Video"));
        // The listener is read from the activity's private field by reflection, so renaming that
        // field breaks this test.
        RewardedVideoAdListener ad = ReflectionHelpers.getField(activity, "rewardListener");

        ShadowDialog.getLatestDialog().findViewById(R.id.videoBtn).performClick();
        // The video is opened and then closed with no reward callback in between. The dialog is
        // dismissed and the quiz ends.
        ad.onRewardedVideoAdOpened();
        ad.onRewardedVideoAdClosed();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gameOverScreen).getVisibility());
        later(1200);
        Host.await(() -> score(activity).matches("\\d+"));
    }

    @Test
    public void aSubmitThatCannotReachTheServerSaysSoAndLeaves() throws Exception {
        QuizPlayActivity activity = outOfLives(QuizServer.signIn("Sol Submit"));
        // The property is process-wide, and QuizServer.call also reads it on every call. Pointing
        // it at an unreachable backend makes the game-over submit fail.
        System.setProperty("backend.url", "http://localhost:1");

        // Closing the dialog ends the quiz. Because the submit cannot reach the server, the screen
        // shows the no-connection toast and finishes without opening the leaderboard.
        ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();
        later(1200);
        Host.await(activity::isFinishing);
        assertEquals(activity.getString(R.string.error_no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

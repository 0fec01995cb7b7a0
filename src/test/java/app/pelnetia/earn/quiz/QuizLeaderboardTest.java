/*
 * Drives the quiz leaderboard with runs recorded on the test backend. QuizServer.play records one
 * run per account, then the activity loads quiz 2's board and splits it into a three-place podium
 * and a list from rank 4 on. Waits go through Host.await because the tabs, pages and rows arrive
 * from the server after setup. The h900dp qualifier gives a tall screen, so the list lays out
 * every row the waits count. Tapping a row or a podium place opens EditProfile for that player,
 * and leaving by back or up leads to MainActivity.
 */
package app.pelnetia.earn.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.pelnetia.earn.EditProfile;
import app.pelnetia.earn.Host;
import app.pelnetia.earn.MainActivity;
import app.pelnetia.earn.QuizLeaderboard;
import app.pelnetia.earn.R;
import backend.Accounts;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class QuizLeaderboardTest {

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Quiz 2 (two questions of 10 points, 45 seconds): the score is the points of the right answers
     * plus the seconds left in the share answered right; ties go to the shorter time, then to who
     * submitted first.
     */
    @Test
    public void theRankingComesFromTheAnswersAndTimesAndARowOpensThatProfile() throws Exception {
        Accounts.Account me = QuizServer.signIn("Mira Me");
        Accounts.Account slow = QuizServer.player("Sunil Slow");
        Accounts.Account fast = QuizServer.player("Farah Fast");
        Accounts.Account half = QuizServer.player("Hamid Half");
        Accounts.Account none = QuizServer.player("Nina None");
        Accounts.Account late = QuizServer.player("Lalit Late");
        // slow and fast pass the same answers and differ only in the time argument.
        QuizServer.play(slow, 2, 10000, 2013, 2022);
        QuizServer.play(fast, 2, 5000, 2013, 2022);
        QuizServer.play(half, 2, 5000, 2013, 2021);
        QuizServer.play(none, 2, 2000, 2011, 2021);
        QuizServer.play(late, 2, 20000, 2014, 2022);
        QuizServer.play(me, 2, 5000, 2011, 2022);

        Intent intent = new Intent().putExtra("quiz", QuizServer.quiz(me, 2));
        QuizLeaderboard activity = Robolectric.buildActivity(QuizLeaderboard.class, intent).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tablayout);
        Host.await(() -> tabs.getTabCount() == 2);
        assertEquals("Top players", tabs.getTabAt(0).getText().toString());
        assertEquals("Around you", tabs.getTabAt(1).getText().toString());

        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The podium sits in the first page's topUsersContainer; three children there means the
        // board has loaded.
        Host.await(() -> pager.getChildCount() > 0 && ((ViewGroup) pager.getChildAt(0).findViewById(R.id.topUsersContainer)).getChildCount() == 3);
        View top = pager.getChildAt(0);
        LinearLayout podium = top.findViewById(R.id.topUsersContainer);
        // fast ranks above slow with the same answers, so the shorter time decides between them.
        assertEquals("Farah Fast", text(podium.getChildAt(0), R.id.name));
        assertEquals("Sunil Slow", text(podium.getChildAt(1), R.id.name));
        assertEquals("Hamid Half", text(podium.getChildAt(2), R.id.name));
        assertEquals("3", text(podium.getChildAt(2), R.id.rankText));

        RecyclerView list = top.findViewById(R.id.list);
        Host.await(() -> list.getChildCount() == 3);
        // The list starts at rank 4. The signed-in player's own row is read from the username view
        // and the other players' rows from the name view.
        assertEquals("4", text(list.getChildAt(0), R.id.position));
        assertEquals(me.username, text(list.getChildAt(0), R.id.username));
        assertEquals("Lalit Late", text(list.getChildAt(1), R.id.name));
        // The list ends with the sixth of the six players who played.
        assertEquals("6", text(list.getChildAt(2), R.id.position));

        list.getChildAt(1).performClick();
        // getNextStartedActivity takes this intent off the queue, so the podium tap's intent is
        // the next one read.
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(late.username, profile.getStringExtra("username"));
        podium.getChildAt(0).performClick();
        assertEquals(fast.username, shadowOf(activity).getNextStartedActivity().getStringExtra("username"));
    }

    @Test
    public void backAndUpReturnToTheMainScreen() throws Exception {
        Accounts.Account me = QuizServer.signIn("Bela Back");
        Intent intent = new Intent().putExtra("quiz", QuizServer.quiz(me, 1));

        QuizLeaderboard activity = Robolectric.buildActivity(QuizLeaderboard.class, intent).setup().get();
        // Back starts MainActivity as well as finishing this screen.
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        QuizLeaderboard up = Robolectric.buildActivity(QuizLeaderboard.class, intent).setup().get();
        // Up goes through the support parent intent, which also points to MainActivity.
        assertEquals(MainActivity.class.getName(), up.getSupportParentActivityIntent().getComponent().getClassName());
    }
}

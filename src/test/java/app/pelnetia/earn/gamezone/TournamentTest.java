/*
 * Tests the tournament list and the tournament detail screen against the backend. list hosts
 * TournamentListFragment in a bare activity with the signed-in key and waits for loading to end.
 * tab selects a tab and reads its row titles, and open taps a row and builds the started
 * TournamentActivity from the recorded intent. Each test signs in a new player first, so the key
 * exists before list reads it. Joining costs coins on the backend account, so tests check both the
 * screen text and player.coins.
 */
package app.pelnetia.earn.gamezone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.pelnetia.earn.Host;
import app.pelnetia.earn.R;
import app.pelnetia.earn.TournamentActivity;
import app.pelnetia.earn.bonus.DashboardFragment;
import app.pelnetia.earn.inc.LoginSession;
import backend.Accounts;
import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class TournamentTest {

    static View list() throws Exception {
        // A plain AppCompatActivity hosts the fragment; the key comes from LoginSession, so
        // Player.signIn must have run.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TournamentListFragment fragment = TournamentListFragment.newInstance(new LoginSession(host).getPrivateKey());
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View view = fragment.getView();
        // The progress bar hides once the list request has answered.
        Host.await(() -> view.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return view;
    }

    static List<String> tab(View list, int position) throws Exception {
        ((TabLayout) list.findViewById(R.id.tabs)).getTabAt(position).select();
        RecyclerView rows = list.findViewById(R.id.list);
        // Waits for the list to lay out the selected tab's rows; reading earlier could return the
        // previous tab's titles.
        Host.await(() -> !rows.isLayoutRequested());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    static TournamentActivity open(View list, int position, String title) throws Exception {
        int row = tab(list, position).indexOf(title);
        ((RecyclerView) list.findViewById(R.id.list)).getChildAt(row).performClick();
        // The list's context is the hosting activity, whose recorded intent names the tournament
        // screen to open.
        Intent intent = shadowOf((AppCompatActivity) list.getContext()).getNextStartedActivity();
        assertEquals(TournamentActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TournamentActivity.class, intent).setup().get();
    }

    static String text(TournamentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aFeaturedTournamentOpensWithItsDetailAndTasksAndTakesTheUserOnce() throws Exception {
        Accounts.Account player = Player.signIn();
        TournamentActivity detail = open(list(), 0, "Weekly Cup");
        assertEquals("Weekly Cup", detail.getTitle().toString());
        assertEquals("50 coins", text(detail, R.id.cost));
        assertEquals(2, ((RecyclerView) detail.findViewById(R.id.costBreakup)).getAdapter().getItemCount());
        TournamentImageSlider slider = detail.findViewById(R.id.imageSlider);
        assertEquals(2, slider.getAdapter().getCount());
        // Waits until the slider's first image is a decoded bitmap.
        Host.await(() -> slider.getChildCount() > 0 && ((ImageView) slider.getChildAt(0)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) slider.getChildAt(0)).getDrawable()).getBitmap() != null);
        assertEquals("10", text(detail, R.id.maxWinnerCount));
        assertEquals("Joining takes 50 coins from your coins.", text(detail, R.id.participateText));
        detail.findViewById(R.id.helpBtn).performClick();
        assertEquals("https://rewards.example/help/tournaments", shadowOf(detail).getNextStartedActivity().getDataString());
        View tasks = detail.getSupportFragmentManager().findFragmentById(R.id.tournamentTask).getView();
        RecyclerView taskList = tasks.findViewById(R.id.offerView);
        // The tasks sit in a child fragment of the detail screen, and its two rows arrive
        // asynchronously.
        Host.await(() -> taskList.getChildCount() == 2);

        // Joining takes 50 of a new account's 100 coins, leaving 50, and the text reports both
        // numbers.
        detail.findViewById(R.id.actionBtn).performClick();
        Host.await(() -> text(detail, R.id.participateText).startsWith("You have joined"));
        assertEquals("You have joined Weekly Cup. 50 coins were taken; you have 50 left.", text(detail, R.id.participateText));
        assertEquals(50, player.coins);
        // After joining, exactly one dashboard fragment is added and the cost list has one item
        // decoration.
        assertEquals(1, detail.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof DashboardFragment).count());
        assertEquals(1, ((RecyclerView) detail.findViewById(R.id.costBreakup)).getItemDecorationCount());

        // A second tap does not join again: it shows the joined message in a dialog, and the coins
        // stay at 50.
        detail.findViewById(R.id.actionBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You have joined Weekly Cup. 50 coins were taken; you have 50 left.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Player.settle();
        assertEquals(50, player.coins);
        // Opening the tournament again from a fresh list shows the joined message for an account
        // already in it.
        assertEquals("You have joined this tournament. Finish its tasks to climb the ranks.",
                text(open(list(), 0, "Weekly Cup"), R.id.participateText));
    }

    @Test
    public void liveTournamentsAreFeaturedOrActiveAndTheRestAreOther() throws Exception {
        Player.signIn();
        View list = list();
        // The list opens on the middle tab, position 1.
        assertEquals(1, ((TabLayout) list.findViewById(R.id.tabs)).getSelectedTabPosition());
        // Each tab shows only its own tournaments: the middle one the active ones, the first the
        // featured, the last the rest.
        assertEquals(List.of("Daily Dash", "Grand Prix"), tab(list, 1));
        assertEquals(List.of("Weekly Cup"), tab(list, 0));
        assertEquals(List.of("Spring Sprint", "Century Cup"), tab(list, 2));
    }

    @Test
    public void aReloadWithARefusedKeyLeavesNoOldRows() throws Exception {
        Accounts.Account player = Player.signIn();
        FragmentManager manager = ((AppCompatActivity) list().getContext()).getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(android.R.id.content);
        // While the fragment is detached, the player gets a new key on the backend, so the key the
        // app holds is refused.
        manager.beginTransaction().detach(fragment).commitNow();
        Backend.start().accounts.newKey(player);
        // Re-attaching builds a new view that reloads with the refused key; it must end with no
        // rows and the empty view shown.
        manager.beginTransaction().attach(fragment).commitNow();
        RecyclerView rows = fragment.getView().findViewById(R.id.list);
        Host.await(() -> fragment.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE && !rows.isLayoutRequested());
        assertEquals(0, rows.getChildCount());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void aTournamentTheUserCannotAffordShowsWhyInsteadOfJoining() throws Exception {
        Accounts.Account player = Player.signIn();
        TournamentActivity detail = open(list(), 1, "Grand Prix");
        // A new account holds 100 coins and this tournament costs 500, so the text explains the
        // shortfall and no dialog is open yet.
        assertEquals("You need 500 coins to join; you have 100.", text(detail, R.id.participateText));
        assertNull(ShadowDialog.getLatestDialog());

        // Tapping join shows the same message in a dialog; the coins stay at 100 and the button's
        // progress bar stays hidden.
        detail.findViewById(R.id.actionBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You need 500 coins to join; you have 100.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Player.settle();
        assertEquals(100, player.coins);
        assertEquals(View.GONE, detail.findViewById(R.id.actionBtnProgressBar).getVisibility());
    }

    @Test
    public void aJoinThatCannotReachTheServerLeavesTheButtonToTryAgain() throws Exception {
        Accounts.Account player = Player.signIn();
        TournamentActivity detail = open(list(), 0, "Weekly Cup");
        // A closed local port makes the join request fail; the progress bar then hides, leaving
        // the button usable.
        System.setProperty("backend.url", "http://localhost:1");

        detail.findViewById(R.id.actionBtn).performClick();
        Host.await(() -> detail.findViewById(R.id.actionBtnProgressBar).getVisibility() == View.GONE);
        // After Backend.start, the second tap reaches the server, joins, and takes 50 coins.
        Backend.start();
        detail.findViewById(R.id.actionBtn).performClick();
        Host.await(() -> text(detail, R.id.participateText).startsWith("You have joined"));
        assertEquals(50, player.coins);
    }
}

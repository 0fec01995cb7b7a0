/*
 * Drives EarnCoinFragment on a Robolectric host for a newly signed-in backend account. It checks
 * the task grid, the coin total, a web task being completed, and a rewarded video that finds no
 * ad. Tests that use open get the fragment, host and grid fields filled in, and wait for the three
 * task rows that load asynchronously. Time spent on a task is simulated by moving the fragment's
 * openedAt and the account's tasksServedAt back, then pausing and resuming the fragment as leaving
 * and returning to the app would.
 */
package app.pelnetia.earn.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.Host;
import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.model.EarnCoinTaskButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Accounts;

/**
 * Earn coins against earnCoinTask.php: the task grid and the coin count, a web task opened and
 * completed after its time, which credits its coins once, and the rewarded video that finds no ad.
 */
@RunWith(RobolectricTestRunner.class)
public class EarnCoinFragmentTest {

    /**
     * Set by open (or by the test itself); JUnit builds a new instance for each test, so nothing
     * carries over between tests.
     */
    private EarnCoinFragment fragment;
    private WalletHost host;
    private RecyclerView grid;

    private Accounts.Account open() throws Exception {
        Accounts.Account account = WalletHost.signIn();
        fragment = EarnCoinFragment.newInstance(account.key);
        host = WalletHost.show(fragment);
        grid = fragment.getView().findViewById(R.id.list);
        // Polls until the grid holds the three tasks served to a new account; reading the grid
        // before then would find fewer rows.
        Host.await(() -> grid.getChildCount() == 3);
        return account;
    }

    private String coins() {
        return ((TextView) fragment.getView().findViewById(R.id.total_coins)).getText().toString();
    }

    /** Opens the grid's first task (a web task) and comes back to the app after the given seconds. */
    private void openFirstTaskAndReturnAfter(Accounts.Account account, int seconds) {
        grid.getChildAt(0).performClick();
        // Moving both timestamps back by seconds * 1000 ms makes the task look open that long
        // without waiting, e.g. 31 seconds moves each back 31000 ms; the account's time moves too,
        // so the server sees the same elapsed time.
        fragment.openedAt -= seconds * 1000L;
        account.tasksServedAt -= seconds * 1000L;
        // Clearing toasts first means any toast seen afterwards came from the return to the app.
        ShadowToast.reset();
        // Pause then resume mimics leaving for the page and coming back; the tests expect any
        // completion to follow this resume.
        fragment.onPause();
        fragment.onResume();
    }

    @Test
    public void aWebTaskOpensItsPageAndAfterItsTimeCreditsItsCoins() throws Exception {
        Accounts.Account account = open();
        assertEquals(host.getString(R.string.prompt_you_have_x_coins, "100"), coins());
        assertNotNull(Host.find(grid.getChildAt(0), "Read today's post"));

        // Returning after 31 seconds counts as finishing the first task; the other test returns
        // after only 5.
        openFirstTaskAndReturnAfter(account, 31);
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://blog.example/today", page.getDataString());

        // The finished task leaves the grid, taking it from three rows to two, and the total goes
        // from 100 to 120, so this task is worth 20 coins on screen and on the account.
        Host.await(() -> grid.getChildCount() == 2);
        assertEquals("Task Completed.", ShadowToast.getTextOfLatestToast());
        assertEquals(host.getString(R.string.prompt_you_have_x_coins, "120"), coins());
        assertEquals(120, account.coins);
    }

    @Test
    public void tasksArrivingAfterTheUserLeftBreakNothing() throws Exception {
        // Removing the fragment before its tasks arrive checks that the late answer still fills
        // tasks without failing on the gone view; the test passes if nothing throws.
        fragment = EarnCoinFragment.newInstance(WalletHost.signIn().key);
        host = WalletHost.show(fragment);
        host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        Host.await(() -> fragment.tasks.size() == 3);
    }

    @Test
    public void aTaskLeftBeforeItsTimeIsNotSent() throws Exception {
        Accounts.Account account = open();

        openFirstTaskAndReturnAfter(account, 5);
        // Gives any completion request time to answer, then runs what it posted to the main
        // thread; still no toast means nothing was completed.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRewardedVideoTaskAsksTheAdsLibraryAndFailsQuietlyOffline() throws Exception {
        Accounts.Account account = open();
        // The third row is the rewarded video; with no ad it shows only the loading toast, starts
        // no activity, leaves the host open and credits no coins.
        grid.getChildAt(2).performClick();
        assertEquals("Loading video...", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(host).getNextStartedActivity());
        assertFalse(host.isFinishing());
        assertEquals(100, account.coins);
    }
}

/*
 * Exercises the wallet tab: its two pages, the tickets page's empty balance, withdraw validation,
 * the card adapter's buttons, the redeem-success dialog, the first-run tutorial and the invoice
 * list. Two classes share the name WalletFragment. Tests build the outer
 * app.pelnetia.earn.WalletFragment with the account key, show it in WalletHost, and reach the
 * inner tickets-page WalletFragment through ticketsPage. Server answers arrive asynchronously, so
 * tests wait with Host.await, or sleep briefly and then idle the main looper to run what the
 * answer posted.
 */
package app.pelnetia.earn.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.Host;
import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.WelcomePrefs;
import app.pelnetia.earn.inc.model.WalletCard;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import backend.Accounts;

/**
 * The wallet tab: its two tabs, what the tickets page does with its blanked balance and withdraw
 * addresses, the withdraw checks, the card buttons, the redeem-success dialog, and the invoices
 * tab against invoice.php.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletTabTest {

    /** The tickets page, once the pager has laid out its pages. */
    private static WalletFragment ticketsPage(app.pelnetia.earn.WalletFragment tab) {
        // Idling the main looper lets the pager create its child pages; before that the child
        // fragment manager is empty and get(0) would throw.
        shadowOf(Looper.getMainLooper()).idle();
        // The first child is taken to be the tickets page; if the page order changed, this cast
        // would fail.
        return (WalletFragment) tab.getChildFragmentManager().getFragments().get(0);
    }

    @Test
    public void theWalletTabShowsTicketsAndInvoicesAndTheBalanceRequestGoesNowhere() throws Exception {
        Accounts.Account account = WalletHost.signIn();
        // The number is stored before the tab is built, and the tickets page is expected to show
        // it in its paytm field.
        new UserDataStore(RuntimeEnvironment.getApplication()).setPaytm("9876543210");
        app.pelnetia.earn.WalletFragment tab = app.pelnetia.earn.WalletFragment.newInstance(account.key);
        WalletHost host = WalletHost.show(tab);

        TabLayout tabs = tab.getView().findViewById(R.id.tablayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(host.getString(R.string.title_wallet_tickets), tabs.getTabAt(0).getText());
        assertEquals(host.getString(R.string.title_invoice), tabs.getTabAt(1).getText());

        // The invoices page beside it loads from the server; by then the balance request has failed too.
        View page = ticketsPage(tab).getView();
        // The tab's progress bar hides once the invoices page has loaded; the sleep and idle that
        // follow let the failed balance request answer and run its callback.
        Host.await(() -> tab.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("9876543210", ((EditText) page.findViewById(R.id.paytm)).getText().toString());
        // The balance address is blank: no total, no cards, no notes, and the withdraw button has no action.
        assertEquals("", ((TextView) page.findViewById(R.id.totalBalance)).getText().toString());
        assertEquals(0, ((RecyclerView) page.findViewById(R.id.cardView)).getAdapter().getItemCount());
        assertFalse(page.findViewById(R.id.withdrawBtn).hasOnClickListeners());
    }

    @Test
    public void withdrawChecksThePaytmNumberThenTheAmountThenFailsOnTheBlankAddress() throws Exception {
        Accounts.Account account = WalletHost.signIn();
        app.pelnetia.earn.WalletFragment tab = app.pelnetia.earn.WalletFragment.newInstance(account.key);
        WalletHost host = WalletHost.show(tab);
        WalletFragment wallet = ticketsPage(tab);
        EditText paytm = wallet.getView().findViewById(R.id.paytm);
        EditText amount = wallet.getView().findViewById(R.id.amount);

        // Each step corrects the previous error, so the checks are seen in order: empty number, a
        // 5-digit number, missing amount, then a full request.
        paytm.setText("");
        wallet.requestWithdraw();
        assertEquals(host.getString(R.string.error_field_required), paytm.getError().toString());

        paytm.setText("98765");
        wallet.requestWithdraw();
        assertEquals(host.getString(R.string.error_invalid_phone), paytm.getError().toString());

        paytm.setText("9876543210");
        amount.setText("");
        wallet.requestWithdraw();
        assertEquals(host.getString(R.string.error_invalid_amount), amount.getError().toString());

        amount.setText("50");
        wallet.requestWithdraw();
        // With a 10-digit number and an amount of 50 the request goes out and fails, and the
        // server-error text appears somewhere in the window.
        Host.await(() -> Host.find(host.getWindow().getDecorView(), host.getString(R.string.error_server)) != null);

        // The same failure arriving after the user has left the wallet breaks nothing.
        wallet.requestWithdraw();
        // The tab is removed while the second request is still out; the sleep and idle then
        // deliver its failure to a detached fragment, and the test passes if nothing throws.
        host.getSupportFragmentManager().beginTransaction().remove(tab).commitNow();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWebCardButtonOpensItsPageAndAnyOtherGoesToTheHost() throws Exception {
        WalletHost.signIn();
        // An empty fragment is enough to get a host on screen; the adapter is created and bound
        // directly with the host.
        WalletHost host = WalletHost.show(new androidx.fragment.app.Fragment());
        WalletCard card = new WalletCard();
        card.setTitle("Quiz wallet");
        card.setSubtitle("Won in quizzes");
        card.setBalance("120");
        card.setBackgroundColor("#3F51B5");
        card.setButtons(new ArrayList<>(Arrays.asList(button("web", "https://rewards.example/rules"), button("quiz", "quiz"))));
        WalletAdapter adapter = new WalletAdapter(new ArrayList<>(Arrays.asList(card)), host);
        FrameLayout parent = new FrameLayout(host);
        // Creating and binding the holder by hand needs no RecyclerView; position 0 is the only
        // card.
        WalletAdapter.WalletViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 0);
        // Each button sits inside its own LinearLayout, which is why the clicks below go to child
        // 0 of each child.
        LinearLayout buttons = holder.cardView.findViewById(R.id.buttonContainer);
        assertEquals(2, buttons.getChildCount());
        assertNotNull(Host.find(holder.cardView, "Quiz wallet"));

        ((LinearLayout) buttons.getChildAt(0)).getChildAt(0).performClick();
        // A web button opens its action as a view intent and does not reach the host's redeem
        // listener.
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://rewards.example/rules", web.getDataString());
        assertTrue(host.redeemRequests.isEmpty());

        ((LinearLayout) buttons.getChildAt(1)).getChildAt(0).performClick();
        // The other button hands the host the value quiz, which is both its type and its action,
        // and starts no activity.
        assertEquals(Arrays.asList("quiz"), host.redeemRequests);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    /**
     * Builds a button labelled with its type; the colours are hex strings the adapter parses when
     * it binds.
     */
    private static WalletCard.Button button(String type, String action) {
        WalletCard.Button button = new WalletCard.Button();
        button.setType(type);
        button.setAction(action);
        button.setText(type);
        button.setColor("#FFFFFF");
        button.setBackgroundColor("#FF4081");
        return button;
    }

    @Test
    public void theRedeemSuccessDialogShowsTheAmountAndAHighRatingOpensTheStore() throws Exception {
        Accounts.Account account = WalletHost.signIn();
        app.pelnetia.earn.WalletFragment tab = app.pelnetia.earn.WalletFragment.newInstance(account.key);
        WalletHost host = WalletHost.show(tab);

        // The dialog's amount text must contain the amount passed in.
        ticketsPage(tab).showRedeemSuccess("250");
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.amount)).getText().toString().contains("250"));

        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(5);
        // Setting five stars is enough to open the store page for this package; no further tap is
        // made.
        Intent store = shadowOf(host).getNextStartedActivity();
        assertEquals("market://details?id=" + host.getPackageName(), store.getDataString());
    }

    @Test
    public void theTutorialPointsAtTheCardsThenTheBalanceAndRunsOnce() throws Exception {
        Accounts.Account account = WalletHost.signIn();
        // Clearing the flag makes the tutorial due, as on a first wallet visit.
        new WelcomePrefs(RuntimeEnvironment.getApplication()).setWalletOpened(false);
        app.pelnetia.earn.WalletFragment tab = app.pelnetia.earn.WalletFragment.newInstance(account.key);
        WalletHost host = WalletHost.show(tab);
        WalletFragment wallet = ticketsPage(tab);
        ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();

        wallet.showTutorial();
        // Two tutorial steps in order: first the card list, then the total balance.
        for (int id : new int[] {R.id.cardView, R.id.totalBalance}) {
            // A second of fake clock lets each step's view appear before the test looks for it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View target = wallet.getView().findViewById(id);
            // The tutorial view is the last child added to the decor view.
            TapTargetView tutorial = (TapTargetView) decor.getChildAt(decor.getChildCount() - 1);
            int[] at = new int[2];
            int[] origin = new int[2];
            target.getLocationOnScreen(at);
            tutorial.getLocationOnScreen(origin);
            // The tap point is the target's centre in the tutorial's coordinates, e.g. a target at
            // screen x 40 with width 200 and the tutorial at x 0 gives 40 - 0 + 100 = 140.
            float x = at[0] - origin[0] + target.getWidth() / 2f;
            float y = at[1] - origin[1] + target.getHeight() / 2f;
            // Sends a down event at that point followed by a click, as a real tap on the target
            // would.
            tutorial.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            tutorial.performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After both steps the flag is set, so the tutorial counts as seen.
        assertTrue(new WelcomePrefs(host).isWalletOpened());
        int views = decor.getChildCount();

        // A second call must add nothing: the decor's child count is unchanged and its top child
        // is not a tutorial.
        wallet.showTutorial();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(views, decor.getChildCount());
        assertFalse(decor.getChildAt(views - 1) instanceof TapTargetView);
    }

    @Test
    public void invoicesFromTheServerFillTheListAndARowGoesToTheHost() throws Exception {
        Accounts.Account account = WalletHost.signIn();
        // Two invoices are put on the backend account before the list loads; the list is expected
        // to show them in this order.
        account.invoices.add(invoice("INV-1001", "250.00", "Paid", "2024-05-01", "https://pay.example/invoice/1001"));
        account.invoices.add(invoice("INV-1002", "100.00", "Pending", "2024-06-01", "https://pay.example/invoice/1002"));
        InvoiceListFragment fragment = InvoiceListFragment.newInstance(account.key, 1);
        WalletHost host = WalletHost.show(fragment);
        RecyclerView list = fragment.getView().findViewById(R.id.list);

        // Waits until both the adapter and the laid-out list have two rows, because the adapter
        // can be filled before the rows are laid out.
        Host.await(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        View first = list.getChildAt(0);
        assertEquals("INV-1001", ((TextView) first.findViewById(R.id.item_number)).getText().toString());
        assertEquals("250.00", ((TextView) first.findViewById(R.id.amount)).getText().toString());
        assertEquals("Paid", ((TextView) first.findViewById(R.id.status)).getText().toString());
        assertEquals("2024-05-01", ((TextView) first.findViewById(R.id.dueDate)).getText().toString());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.noInvoice).getVisibility());

        // Clicking the second row hands exactly that invoice, with its url, to the host's
        // listener.
        list.getChildAt(1).performClick();
        assertEquals(1, host.invoiceClicks.size());
        assertEquals("https://pay.example/invoice/1002", host.invoiceClicks.get(0).url);
    }

    @Test
    public void withNoInvoicesTheListSaysSo() throws Exception {
        Accounts.Account account = WalletHost.signIn();
        InvoiceListFragment fragment = InvoiceListFragment.newInstance(account.key, 1);
        WalletHost.show(fragment);

        // A new account has no invoices, so the empty view shows and the list is hidden.
        Host.await(() -> fragment.getView().findViewById(R.id.noInvoice).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.list).getVisibility());
    }

    /**
     * Builds one invoice as a JSON object with the keys the list displays and passes on.
     */
    private static JsonObject invoice(String id, String amount, String status, String dueDate, String url) {
        JsonObject invoice = new JsonObject();
        invoice.addProperty("id", id);
        invoice.addProperty("amount", amount);
        invoice.addProperty("status", status);
        invoice.addProperty("dueDate", dueDate);
        invoice.addProperty("url", url);
        return invoice;
    }
}

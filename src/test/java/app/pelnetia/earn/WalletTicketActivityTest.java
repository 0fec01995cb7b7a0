/*
 * Builds a ticket group as JSON, passes it as the group extra of the push's action, and runs
 * WalletTicketActivity on it. open() fixes the end two hours, five minutes and thirty seconds
 * ahead. participate() taps the button and tells a screen that refused on its own, returning null,
 * from one that asked the server, returning the answer's dialog. The tests follow the tickets
 * left, the ticket numbers and the coins, which start at 100 for each new sign-in.
 */
package app.pelnetia.earn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.fragments.WalletHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Accounts;

/**
 * A wallet ticket, opened by a push's tap with its group extra: the details, the
 * countdown, and participating through walletTicket.php, which sells one ticket a request.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletTicketActivityTest {

    private static WalletTicketActivity open(String id, int cost, int total, int sold, int winners) {
        // In seconds since the epoch: 2 * 3600 + 5 * 60 + 30 = 7530 s ahead, which the hour
        // counter shows as 2.
        long end = System.currentTimeMillis() / 1000 + 2 * 3600 + 5 * 60 + 30;
        String group = "{\"id\":\"" + id + "\",\"participationCost\":" + cost + ",\"thumbnail\":\"https://cdn.example/tickets/t.png\","
                + "\"ticketSold\":" + sold + ",\"title\":\"Draw " + id + "\",\"totalTickets\":" + total + ",\"totalWinners\":" + winners
                + ",\"startTime\":0,\"endTime\":" + end + "}";
        // A push's tap, as the host hands it over: its click_action and its data as extras.
        Intent intent = new Intent("app.pelnetia.earn.WALLET_TICKET").putExtra("group", group);
        // Fails early if the manifest no longer routes this action to the activity.
        assertEquals(WalletTicketActivity.class.getName(), intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName());
        return Robolectric.buildActivity(WalletTicketActivity.class, intent).setup().get();
    }

    private static String text(WalletTicketActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps participate and waits for the server's answer in the dialog. */
    private static Dialog participate(WalletTicketActivity activity) throws Exception {
        // The latest dialog before the tap is kept so a refusal that shows none can be told from a
        // new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.redeemBtn).performClick();
        // Runs the click's posted work so a dialog, if any, is already shown when it is compared.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == before) {
            return null;
        }
        // The dialog first shows the processing prompt; once its text changes, the server has
        // answered.
        Host.await(() -> !activity.getString(R.string.prompt_processing).equals(message(dialog)));
        return dialog;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theTicketShowsItsDetailsAndCountdownAndParticipatingBuysOne() throws Exception {
        Accounts.Account account = WalletHost.signIn();
        WalletTicketActivity activity = open("weekly-cash", 10, 500, 37, 5);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Draw weekly-cash", text(activity, R.id.title));
        assertEquals("10", text(activity, R.id.entree_fee));
        // 500 tickets with 37 sold leave 463 to buy.
        assertEquals(activity.getString(R.string.prompt_n_tickets, 463), text(activity, R.id.participationText));
        assertEquals(activity.getString(R.string.action_participate), text(activity, R.id.redeemBtn));
        RecyclerView notes = activity.findViewById(R.id.tos);
        assertEquals(5, notes.getAdapter().getItemCount());
        assertEquals("2", text(activity, R.id.hourCount));
        // Only the hour is pinned; the seconds setup takes can move the minute, so it is only
        // checked to be filled in.
        assertFalse(text(activity, R.id.minuteCount).isEmpty());

        Dialog dialog = participate(activity);
        // Ticket numbers run on from the sold count: with 37 sold this purchase is number 38.
        assertEquals("Your ticket number is 38. Good luck!", message(dialog));
        // The screen counts one down, from 463 to 462, after the answer, while the five notes
        // stay.
        assertEquals(activity.getString(R.string.prompt_n_tickets, 462), text(activity, R.id.participationText));
        assertEquals(5, notes.getAdapter().getItemCount());
        // The cost of 10 came off the starting 100.
        assertEquals(90, account.coins);
    }

    @Test
    public void ticketsSellOutOneARequestAndThenTheServerAndTheScreenRefuse() throws Exception {
        Accounts.Account buyer = WalletHost.signIn();
        WalletTicketActivity activity = open("flash-voucher", 5, 3, 0, 3);
        // With these values the button reads redeem rather than participate.
        assertEquals(activity.getString(R.string.action_redeem), text(activity, R.id.redeemBtn));
        for (int n = 1; n <= 3; n++) {
            assertEquals("Your ticket number is " + n + ". Good luck!", message(participate(activity)));
        }
        // Three tickets at 5 each: 100 - 15 = 85.
        assertEquals(85, buyer.coins);
        assertEquals(activity.getString(R.string.prompt_n_tickets, 0), text(activity, R.id.participationText));

        ShadowToast.reset();
        // With none left the screen refuses before any request: no new dialog, a toast instead,
        // and a disabled button.
        assertNull(participate(activity));
        assertEquals(activity.getString(R.string.prompt_ticket_already_sold), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.redeemBtn).isEnabled());

        // Another user whose screen still counts none sold: the server has none left.
        Accounts.Account late = WalletHost.signIn();
        // Built from the same data, this screen still counts 3 tickets left and so sends the
        // request.
        WalletTicketActivity stale = open("flash-voucher", 5, 3, 0, 3);
        // This refusal comes from the server, in the dialog, so no coins are taken and the button
        // is not disabled.
        assertEquals("All tickets are sold.", message(participate(stale)));
        assertEquals(100, late.coins);
        assertTrue(stale.findViewById(R.id.redeemBtn).isEnabled());
    }
}

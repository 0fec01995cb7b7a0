/*
 * Checks TicketDatabase on Robolectric's SQLite: usernames are unique, getMessages orders the
 * rows, getUnreadMessages and deleteUnreadMessages act only on unsynced rows, and getAllTickets
 * orders tickets by their messages and fills in each ticket's last message. JUnit builds a new
 * instance, and so a new TicketDatabase, for every test.
 */
package app.pelnetia.earn.inc.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.pelnetia.earn.support.ticket.Message;
import app.pelnetia.earn.support.ticket.User;
import app.pelnetia.earn.support.ticket.ticket;

@RunWith(RobolectricTestRunner.class)
public class TicketDatabaseTest {
    private final TicketDatabase db = new TicketDatabase(RuntimeEnvironment.getApplication());

    private static User user(String id, String username) {
        User u = new User();
        u.setUserId(id);
        u.setUsername(username);
        return u;
    }

    private static Message message(String id, String text, String time, int status) {
        Message m = new Message(id, "1", text, time);
        m.setStatus(status);
        return m;
    }

    @Test
    public void aUsernameIsStoredOnce() {
        assertTrue(db.addUser(user("1", "asha")));
        // A second user with another id but the same username is refused, and the first user's id
        // stays the one found for that name.
        assertFalse(db.addUser(user("5", "asha")));
        assertEquals("1", db.findUserIdByUsername("asha"));
        assertNull(db.findUserIdByUsername("nobody"));
        assertEquals("asha", db.getUser("1").getUsername());
    }

    @Test
    public void messagesComeOldestFirstAndUnsentOnesCanBeDropped() {
        db.addMessage("7", message("2", "second", "200", Message.STATUS_SYNC));
        db.addMessage("7", message("1", "first", "100", Message.STATUS_SYNC));
        db.addMessage("7", message(null, "pending", "300", Message.STATUS_UNSYNC));

        try (Cursor c = db.getMessages("7")) {
            List<String> texts = new ArrayList<>();
            while (c.moveToNext()) {
                texts.add(c.getString(c.getColumnIndex("message")));
            }
            // The rows were inserted as second, first, pending and read back as first, second,
            // pending, matching the time values 100, 200, 300 rather than insertion order.
            assertEquals(List.of("first", "second", "pending"), texts);
        }
        try (Cursor unsent = db.getUnreadMessages()) {
            // Only the row saved with STATUS_UNSYNC counts as unread, and deleting unread rows
            // leaves the two synced ones.
            assertEquals(1, unsent.getCount());
        }

        db.deleteUnreadMessages();
        try (Cursor c = db.getMessages("7")) {
            assertEquals(2, c.getCount());
        }
    }

    private void ticket(String id, String title, String createdAt) {
        ticket t = new ticket();
        t.setTicketId(id);
        t.setTitle(title);
        t.setCreateAt(createdAt);
        db.addTicket(t);
    }

    @Test
    public void ticketsComeByTheirGreatestMessageIdThenThoseWithoutMessages() {
        ticket("7", "Payout", "1000");
        ticket("8", "Login", "1500");
        ticket("9", "Refund", "3000");
        db.addMessage("7", message("9", "first", "1100", Message.STATUS_SYNC));
        // Ticket 8's greatest message id is 10 and ticket 7's is 9, so 8 comes first. Compared as
        // strings, "9" would sort above "10", so this order needs a numeric comparison. Ticket 9
        // has no messages and comes last even though its createdAt of 3000 is the newest.
        db.addMessage("8", message("10", "latest", "2000", Message.STATUS_SYNC));
        db.addMessage("8", message("2", "earlier", "1200", Message.STATUS_SYNC));

        List<String> order = new ArrayList<>();
        List<String> last = new ArrayList<>();
        for (ticket t : db.getAllTickets()) {
            order.add(t.getTicketId());
            last.add(t.getLastMessage() + "@" + t.getLastMessageTime());
        }
        assertEquals(List.of("8", "7", "9"), order);
        // Ticket 8's last message is the one with id 10, even though it was added before id 2. A
        // ticket without messages yields null for both fields.
        assertEquals(List.of("latest@2000", "first@1100", "null@null"), last);
    }
}

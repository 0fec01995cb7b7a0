/*
 * Feeds messages straight into MyFirebaseMessagingService.onMessageReceived and checks the
 * outcomes: rows in TicketDatabase, local broadcasts, and a posted notification whose content
 * intent opens a screen. setUp starts the backend, signs a fresh account in, and registers one
 * receiver for both the ticketMessage and openTicket actions, which collects every broadcast in
 * order. message builds payloads from key/value pairs, receive delivers one and idles the main
 * looper so posted work runs before the checks, and posted reads the notification with id 0. When
 * a test expects a ticket's messages to be saved, storeTicket puts that ticket in the database
 * first.
 */
package app.pelnetia.earn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.pelnetia.earn.inc.MyFirebaseMessagingService;
import app.pelnetia.earn.inc.database.TicketDatabase;
import app.pelnetia.earn.support.ticket.ticket;
import backend.Accounts;
import backend.Backend;

/** Push messages as the messaging host hands them to MyFirebaseMessagingService. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order; tests read index 0 and the size.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Backend backend;
    private Accounts.Account account;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        backend = Host.start();
        // System.nanoTime in the address gives each setUp its own e-mail.
        account = backend.accounts.add("Push User", "push" + System.nanoTime() + "@mail.test", "secret1");
        // Signed in, so onNewToken has a user to register the token for.
        Host.signIn(backend, account);
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // One receiver under two filters, so both actions end up in the same list.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("ticketMessage"));
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("openTicket"));
    }

    /** A message with a data payload and, when a title is given, a notification payload. */
    private static RemoteMessage message(String title, String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // data is read as alternating keys and values; an odd count would throw on the last key's
        // missing value.
        for (int i = 0; i < data.length; i += 2) {
            builder.addData(data[i], data[i + 1]);
        }
        if (title != null) {
            // These entries add a notification payload with this title and the body "Body of" plus
            // the title; with a null title the message carries data only.
            builder.addData("gcm.n.e", "1").addData("gcm.n.title", title).addData("gcm.n.body", "Body of " + title);
        }
        return builder.build();
    }

    private void receive(RemoteMessage message) {
        service.onMessageReceived(message);
        // Idling the main looper runs anything the service posted to it, so broadcasts and
        // notifications exist before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Notification posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Gives null when nothing was posted under id 0, which the data-only test relies on.
        return shadowOf(manager).getNotification(0);
    }

    private void storeTicket(String ticketId) {
        ticket stored = new ticket();
        stored.setTicketId(ticketId);
        stored.setTitle("Payout");
        stored.setCreateAt("1700000000");
        stored.setUserId("7");
        stored.setBgColor("0");
        new TicketDatabase(context).addTicket(stored);
    }

    /**
     * Counts the stored rows for ticketId whose message column equals text exactly;
     * try-with-resources closes the cursor even if reading throws.
     */
    private int messages(String ticketId, String text) {
        try (Cursor cursor = new TicketDatabase(context).getMessages(ticketId)) {
            int count = 0;
            while (cursor.moveToNext()) {
                if (text.equals(cursor.getString(cursor.getColumnIndex("message")))) {
                    count++;
                }
            }
            return count;
        }
    }

    @Test
    public void aTicketMessageIsStoredBroadcastAndOpensItsTicket() throws Exception {
        storeTicket("41");
        // The message value is itself JSON; its inner message text is what becomes the database
        // row.
        receive(message("Support replied", "type", "ticketMessage", "ticketId", "41",
                "message", "{\"messageId\":\"900\",\"message\":\"Paid today\",\"time\":\"1700000100\",\"userId\":\"7\"}"));

        assertEquals(1, messages("41", "Paid today"));
        assertEquals("41", broadcasts.get(0).getStringExtra("ticketId"));
        Notification notification = posted();
        assertEquals("Support replied", shadowOf(notification).getContentTitle().toString());
        // The notification's PendingIntent must open SupportActivity with type openTicket and the
        // ticket id, so tapping it lands on that ticket.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SupportActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("openTicket", open.getStringExtra("type"));
        assertEquals("41", open.getStringExtra("ticketId"));
    }

    @Test
    public void aNewTicketIsStoredWithItsMembersAndFirstMessage() throws Exception {
        // Without a title the message carries data only: the ticket, its users array and its first
        // message are stored, yet no notification is posted.
        receive(message(null, "type", "ticket", "ticketId", "42",
                "ticket", "{\"ticketId\":\"42\",\"title\":\"Bank change\",\"time\":\"1700000000\",\"userId\":\"8\"}",
                "users", "[{\"userId\":\"8\",\"username\":\"ravi\",\"name\":\"Ravi\"}]",
                "message", "{\"messageId\":\"901\",\"message\":\"Hello\",\"time\":\"1700000100\",\"userId\":\"8\"}"));

        TicketDatabase database = new TicketDatabase(context);
        assertEquals("Bank change", database.getTicket("42").getTitle());
        assertEquals("ravi", database.getTicketMembers("42").get(0).getUsername());
        assertEquals(1, messages("42", "Hello"));
        assertEquals("42", broadcasts.get(0).getStringExtra("ticketId"));
        assertNull(posted());
    }

    @Test
    public void aMessageForATicketTheServerDoesNotKnowIsOnlyBroadcast() throws Exception {
        receive(message(null, "type", "ticketMessage", "ticketId", "77077",
                "message", "{\"messageId\":\"902\",\"message\":\"Lost\",\"time\":\"1700000100\",\"userId\":\"7\"}"));
        assertEquals("77077", broadcasts.get(0).getStringExtra("ticketId"));
        // Half a second plus another idle gives any late database write time to happen before
        // checking that none did and that no second broadcast followed.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, messages("77077", "Lost"));
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void anOpenTicketMessageForAStoredTicketIsBroadcast() throws Exception {
        storeTicket("43");
        receive(message(null, "type", "openTicket", "ticketId", "43"));
        // The broadcast keeps the openTicket action, so listeners can tell it from ticketMessage.
        assertEquals("openTicket", broadcasts.get(0).getAction());
        assertEquals("43", broadcasts.get(0).getStringExtra("ticketId"));
    }

    @Test
    public void anyOtherMessageShowsANotificationThatOpensTheAppOnItsUrl() throws Exception {
        // This type is neither ticket case: the notification opens SplashScreen with the url as
        // its data, and nothing is broadcast.
        receive(message("Bonus day", "url", "https://rewards.example/offers/5"));

        Notification notification = posted();
        assertEquals("Bonus day", shadowOf(notification).getContentTitle().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), open.getComponent().getClassName());
        assertEquals("https://rewards.example/offers/5", open.getDataString());
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void aNewTokenIsRegisteredForTheSignedInUser() throws Exception {
        service.onNewToken("token-123");
        // The token reaches the account through the backend, so the test waits for it instead of
        // checking at once.
        Host.await(() -> "token-123".equals(account.pushToken));
    }
}

/*
 * Drives SupportActivity in Robolectric against a backend started by Host.start. The local
 * TicketDatabase is seeded through the store helpers, another member's device is played by post
 * calls to ticket.php, and pushes go through MyFirebaseMessagingService. After each click,
 * broadcast or push the main looper is idled, so posted UI work runs before the assertions;
 * results of network work are waited for with Host.await. setUp saves backend.url and tearDown
 * puts it back, because several tests repoint it at a port that cannot serve the request.
 */
package app.pelnetia.earn.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.pelnetia.earn.EditProfile;
import app.pelnetia.earn.Host;
import app.pelnetia.earn.R;
import app.pelnetia.earn.SupportActivity;
import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.MyFirebaseMessagingService;
import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.database.TicketDatabase;
import app.pelnetia.earn.support.ticket.Message;
import app.pelnetia.earn.support.ticket.ticket;
import backend.Accounts;
import backend.Backend;

/** Support: the ticket list, a new ticket, a chat, a chat with a member and a ticket from a push. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TicketDatabase db = new TicketDatabase(context);
    /**
     * Epoch seconds, the unit the store helpers write into createdAt and message times; offsets
     * from it set the order of the seeded rows.
     */
    private final long now = System.currentTimeMillis() / 1000;
    private Backend backend;
    private String url;

    @Before
    public void setUp() throws Exception {
        backend = Host.start();
        // Read after Host.start, so the saved address is the running backend's; the tests that
        // repoint backend.url rely on tearDown restoring this value.
        url = System.getProperty("backend.url");
    }

    @After
    public void tearDown() {
        System.setProperty("backend.url", url);
    }

    private Accounts.Account member(String name) {
        // The email gets a nanoTime suffix, so the same name can be added more than once without a
        // clash. newKey then gives the account the key that post sends as loginKey.
        Accounts.Account account = backend.accounts.add(name, name.toLowerCase() + System.nanoTime() + "@mail.test", "secret1");
        backend.accounts.newKey(account);
        return account;
    }

    private void signIn(Accounts.Account account) {
        Host.signIn(backend, account);
        new UserDataStore(context).setUsername(account.username);
    }

    /** ticket.php as another device calls it. */
    private JSONObject post(String action, String key, String... fields) throws Exception {
        // The action and login key travel in the query string, and the fields travel in the POST
        // body as a form.
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/ajax/ticket.php?action=" + action + "&loginKey=" + key).openConnection();
        connection.setDoOutput(true);
        StringBuilder body = new StringBuilder();
        // Fields come as name, value pairs, and an odd count throws on the missing value. Only
        // values are URL-encoded, so post("send", key, "ticket", "5", "message", "Hi there") sends
        // ticket=5&message=Hi+there.
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A non-200 reply is read from the error stream, so a JSON error body from the server is
        // still parsed and returned instead of surfacing as an exception.
        try (InputStream in = connection.getResponseCode() == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A push message as the messaging service receives it. */
    private void push(Map<String, String> data) {
        // Each push gets its own newly created service instance.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example").setData(data).build());
        // Runs whatever the service posted to the main looper, so its effects are visible when
        // push returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ticket push: the ticket as getTicketData gives it to this member. */
    private void pushTicket(String ticketId, String key) throws Exception {
        JSONObject reply = post("getTicketData", key, "ticketId", ticketId);
        Map<String, String> data = new HashMap<>();
        data.put("type", "ticket");
        // Every top-level field of the reply is copied with getString, since push data carries
        // string values only. A reply field named type would overwrite the one put in first.
        for (Iterator<String> keys = reply.keys(); keys.hasNext(); ) {
            String name = keys.next();
            data.put(name, reply.getString(name));
        }
        push(data);
    }

    private void store(String ticketId, String title, long createdAt) {
        ticket t = new ticket();
        t.setTicketId(ticketId);
        t.setTitle(title);
        t.setCreateAt(String.valueOf(createdAt));
        t.setBgColor("-16776961");
        db.addTicket(t);
    }

    private void store(String ticketId, String messageId, String text, long time) {
        Message m = new Message(messageId, "1", text, String.valueOf(time));
        m.setStatus(Message.STATUS_SYNC);
        db.addMessage(ticketId, m);
    }

    private SupportActivity launch(String... extras) {
        Intent intent = new Intent(context, SupportActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup() takes the activity through create, start, resume and visible, and idling then
        // runs the work it posted, so the first fragment is in place.
        SupportActivity activity = Robolectric.buildActivity(SupportActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment shown(SupportActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private static String chatId(SupportActivity activity) {
        Fragment fragment = shown(activity);
        // Returns null whenever the shown fragment is not a chat, which lets Host.await wait for a
        // chat to open.
        return fragment instanceof TicketMessageFragment ? fragment.getArguments().getString("ticketId") : null;
    }

    /** The shown list's rows, laid out now. */
    private static List<View> rows(SupportActivity activity) {
        RecyclerView list = shown(activity).getView().findViewById(R.id.list);
        // The RecyclerView is measured and laid out at a fixed 480 by 1600 pixels so that it binds
        // view holders. A row outside that area has no holder and makes the loop below fail, so
        // every list here must fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    private static List<String> texts(SupportActivity activity, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(activity)) {
            TextView text = row.findViewById(id);
            // A row without that view gives null, which keeps each list index aligned with its row
            // index.
            texts.add(text == null ? null : text.getText().toString());
        }
        return texts;
    }

    private static int statusIcon(View row) {
        // Compares by the resource the drawable was created from, so the result matches R.drawable
        // constants such as ic_access_time and ic_check.
        return shadowOf(((ImageView) row.findViewById(R.id.status)).getDrawable()).getCreatedFromResId();
    }

    private static void type(SupportActivity activity, int id, String text) {
        ((EditText) shown(activity).getView().findViewById(id)).setText(text);
    }

    private static void click(SupportActivity activity, int id) {
        shown(activity).getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * the intent; idling delivers it before the next assertion.
     */
    private void broadcast(String action, String... extras) {
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theListShowsTheStoredTicketsNewestFirstAndItsButtonOpensANewTicket() {
        signIn(member("Asha"));
        store("101", "Payout", now - 3000);
        store("101", "11", "Paid yet?", now - 2000);
        store("102", "Login", now - 1000);
        store("102", "12", "Cannot log in", now - 500);

        SupportActivity activity = launch();

        // Login, whose message is newer (time now-500, id 12 over 11), is listed before Payout,
        // and each row shows its ticket's last message.
        assertEquals(List.of("Login", "Payout"), texts(activity, R.id.title));
        assertEquals(List.of("Cannot log in", "Paid yet?"), texts(activity, R.id.message));
        click(activity, R.id.newTicket);
        assertTrue(shown(activity) instanceof NewTicketFragment);
    }

    @Test
    public void theTicketBroadcastsAndASwipeReloadTheList() throws Exception {
        signIn(member("Asha"));
        store("101", "Payout", now - 3000);
        store("101", "11", "Paid yet?", now - 2000);
        SupportActivity activity = launch();
        assertEquals(List.of("Payout"), texts(activity, R.id.title));

        store("102", "Login", now - 1000);
        broadcast("ticket");
        // Login has no message yet, so it is listed after Payout even though it was created later.
        assertEquals(List.of("Payout", "Login"), texts(activity, R.id.title));

        store("102", "12", "Cannot log in", now);
        broadcast("ticketMessage", "ticketId", "102");
        // After the ticketMessage broadcast, the new message on ticket 102 moves it above Payout.
        assertEquals(List.of("Login", "Payout"), texts(activity, R.id.title));

        store("103", "Refund", now + 10);
        store("103", "13", "Refund please", now + 20);
        SwipeRefreshLayout swipe = shown(activity).getView().findViewById(R.id.swiperefresh);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, in place of a swipe gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(List.of("Refund", "Login", "Payout"), texts(activity, R.id.title));
    }

    @Test
    public void aRowReboundToATicketWithoutMessagesShowsNoLastMessage() {
        store("101", "Payout", now - 3000);
        store("101", "11", "Paid yet?", now - 2000);
        store("102", "Login", now - 1000);
        TicketAdapter adapter = new TicketAdapter(db.getAllTickets(), null);
        TicketAdapter.TicketViewHolder row = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        // The same holder is bound to Payout at position 0 and then to Login, which has no
        // messages. The message and time texts must therefore be cleared, not left over from the
        // first bind.
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals("Login", row.titleText.getText().toString());
        assertEquals("", row.messageText.getText().toString());
        assertEquals("", row.timeText.getText().toString());
    }

    @Test
    public void aClosedSupportScreenNoLongerReloadsItsList() throws Exception {
        signIn(member("Asha"));
        ActivityController<SupportActivity> screen = Robolectric.buildActivity(SupportActivity.class, new Intent(context, SupportActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = shown(screen.get()).getView().findViewById(R.id.list);
        // The list view is taken before the screen is destroyed, so the check below shows whether
        // a late ticket broadcast still refills it.
        screen.pause().stop().destroy();
        store("101", "Payout", now);
        broadcast("ticket");
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aNewTicketIsCheckedCreatedKeptAndItsChatOpens() throws Exception {
        Accounts.Account asha = member("Asha");
        signIn(asha);
        SupportActivity activity = launch();
        click(activity, R.id.newTicket);

        // Creating with an empty title flags the title field. Once a title is typed, the empty
        // message field is flagged, and only the third click goes through.
        click(activity, R.id.createTicket);
        assertNotNull(((EditText) shown(activity).getView().findViewById(R.id.title)).getError());
        type(activity, R.id.title, "Payout missing");
        click(activity, R.id.createTicket);
        assertNotNull(((EditText) shown(activity).getView().findViewById(R.id.message)).getError());
        type(activity, R.id.message, "My payout has not arrived.");
        click(activity, R.id.createTicket);

        Host.await(() -> chatId(activity) != null);
        String id = chatId(activity);
        assertEquals("Payout missing", activity.getSupportActionBar().getTitle());
        assertEquals("Payout missing", db.getTicket(id).getTitle());
        JSONObject onServer = post("getTicketData", asha.key, "ticketId", id);
        // The ticket must reach the server with its first message, under the same id it is kept by
        // locally.
        assertEquals("My payout has not arrived.", onServer.getJSONObject("message").getString("message"));

        // Going up from the chat returns to the list, which now holds the new ticket.
        activity.onSupportNavigateUp();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Payout missing"), texts(activity, R.id.title));
    }

    @Test
    public void theServersErrorsAndALostConnectionShowTheirMessages() throws Exception {
        Accounts.Account asha = member("Asha");
        signIn(asha);
        // Replaces the saved key with one the backend never issued, so creating the ticket gets an
        // error reply whose text, Sign in again., must appear on screen.
        new LoginSession(context).saveLogin(asha.email, "stale-key");
        SupportActivity activity = launch();
        click(activity, R.id.newTicket);
        type(activity, R.id.title, "Payout missing");
        type(activity, R.id.message, "My payout has not arrived.");

        click(activity, R.id.createTicket);
        View screen = activity.getWindow().getDecorView();
        Host.await(() -> Host.find(screen, "Sign in again.") != null);

        // With backend.url at a local port that cannot serve the request, the no-connection string
        // must appear and the form must stay open for another try.
        System.setProperty("backend.url", "http://localhost:9");
        click(activity, R.id.createTicket);
        Host.await(() -> Host.find(screen, context.getString(R.string.error_no_internet_connection)) != null);
        assertTrue(shown(activity) instanceof NewTicketFragment);
    }

    @Test
    public void aLostConnectionAfterLeavingTheNewTicketFormIsNotShown() throws Exception {
        signIn(member("Asha"));
        SupportActivity activity = launch();
        click(activity, R.id.newTicket);
        type(activity, R.id.title, "Payout missing");
        type(activity, R.id.message, "My payout has not arrived.");
        Fragment form = shown(activity);
        View progress = form.getView().findViewById(R.id.progress);
        // Port 0 binds a free port that accepts connections but never replies, so the create
        // request hangs until the socket closes at the end of this block. By then the form has
        // been left and detached.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("backend.url", "http://localhost:" + silent.getLocalPort());
            click(activity, R.id.createTicket);
            activity.onSupportNavigateUp();
            Host.await(() -> form.getContext() == null);
        }
        // The request's later failure must still hide the progress view and leave the list in
        // front.
        Host.await(() -> progress.getVisibility() == View.GONE);
        assertTrue(shown(activity) instanceof TicketListFragment);
    }

    @Test
    public void aChatShowsBothSidesConfirmsWhatISendAndTakesPushedMessagesLive() throws Exception {
        Accounts.Account asha = member("Asha"), ravi = member("Ravi");
        signIn(asha);
        // Asha opens a ticket with Ravi on the server and Ravi replies; pushTicket then keeps the
        // ticket on this device the way a ticket push would.
        String id = post("create", asha.key, "title", "Team help", "message", "Hi Ravi", "user", ravi.username).getString("data");
        post("send", ravi.key, "ticket", id, "message", "Hello Asha");
        pushTicket(id, asha.key);

        SupportActivity activity = launch("type", "openTicket", "ticketId", id);
        // Only the message delivered with the ticket data is listed, and its row carries Ravi's
        // name.
        assertEquals(List.of("Hello Asha"), texts(activity, R.id.message_body));
        assertEquals("Ravi", texts(activity, R.id.name).get(0));

        type(activity, R.id.message_input, "Are you free?");
        // The click is not followed by idling, so the row read next shows the message before the
        // server confirms it, with the clock icon; the check icon follows once the send completes.
        shown(activity).getView().findViewById(R.id.send_message).performClick();
        View mine = rows(activity).get(1);
        assertEquals("Are you free?", ((TextView) mine.findViewById(R.id.message_body)).getText().toString());
        assertEquals(R.drawable.ic_access_time, statusIcon(mine));
        Host.await(() -> statusIcon(rows(activity).get(1)) == R.drawable.ic_check);
        JSONObject sent = post("getTicketData", ravi.key, "ticketId", id).getJSONObject("message");
        assertEquals("Are you free?", sent.getString("message"));
        // The id the server gave the sent message must be the one now kept for the last stored
        // message.
        assertEquals(sent.getString("messageId"), lastStored(id, "messageId"));

        JSONObject reply = post("send", ravi.key, "ticket", id, "message", "Yes").getJSONObject("data");
        // A ticketMessage push carrying Ravi's reply as JSON appends it to the open chat without
        // any reload by the test.
        push(Map.of("type", "ticketMessage", "ticketId", id, "message", reply.toString()));
        assertEquals(List.of("Hello Asha", "Are you free?", "Yes"), texts(activity, R.id.message_body));

        // Tapping the sender's name on Ravi's row starts EditProfile with his username.
        rows(activity).get(2).findViewById(R.id.name).performClick();
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EditProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(ravi.username, profile.getStringExtra("username"));
    }

    @Test
    public void aChatReloadClosesTheCursorsItReads() throws Exception {
        signIn(member("Asha"));
        store("201", "Payout", now - 100);
        store("201", "1", "Paid yet?", now - 50);
        SupportActivity activity = launch("type", "openTicket", "ticketId", "201");
        List<Cursor> read = new ArrayList<>();
        // The fragment's private database field is swapped by reflection for a TicketDatabase that
        // records every cursor getMessages hands out. After a reload broadcast, the non-empty
        // record proves getMessages was used, and every recorded cursor must be closed.
        ReflectionHelpers.setField(shown(activity), "database", new TicketDatabase(context) {
            @Override
            public Cursor getMessages(String ticketId) {
                Cursor cursor = super.getMessages(ticketId);
                read.add(cursor);
                return cursor;
            }
        });
        broadcast("ticketMessage", "ticketId", "201");
        assertEquals(List.of("Paid yet?"), texts(activity, R.id.message_body));
        assertTrue(!read.isEmpty() && read.stream().allMatch(Cursor::isClosed));
    }

    private String lastStored(String ticketId, String column) {
        try (Cursor c = db.getMessages(ticketId)) {
            // getMessages returns rows oldest first, so the last row is the most recent message
            // kept for the ticket.
            c.moveToLast();
            return c.getString(c.getColumnIndex(column));
        }
    }

    /** The ticket's stored messages, oldest first, as text:status. */
    private List<String> stored(String ticketId) {
        List<String> messages = new ArrayList<>();
        try (Cursor c = db.getMessages(ticketId)) {
            while (c.moveToNext()) {
                messages.add(c.getString(c.getColumnIndex("message")) + ":" + c.getInt(c.getColumnIndex("status")));
            }
        }
        return messages;
    }

    private void connectionReturns() {
        // Sent through the context rather than LocalBroadcastManager, so receivers registered with
        // the platform for connectivity changes get it; the tests expect it to retry unsent
        // messages.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anUnsentMessageStaysMarkedAndIsSentWhenTheConnectionReturns() throws Exception {
        Accounts.Account asha = member("Asha"), ravi = member("Ravi");
        signIn(asha);
        String id = post("create", asha.key, "title", "Team help", "message", "Hi Ravi", "user", ravi.username).getString("data");
        pushTicket(id, asha.key);
        SupportActivity activity = launch("type", "openTicket", "ticketId", id);

        // With the backend unreachable, the new message is kept as 0 next to the first message's
        // 1, and its row keeps the clock icon.
        System.setProperty("backend.url", "http://localhost:9");
        type(activity, R.id.message_input, "Are you free?");
        click(activity, R.id.send_message);
        Host.await(() -> stored(id).equals(List.of("Hi Ravi:1", "Are you free?:0")));
        assertEquals(R.drawable.ic_access_time, statusIcon(rows(activity).get(1)));

        // the connection returns with the server still out of reach: the message is kept unsent
        connectionReturns();
        Host.await(() -> stored(id).equals(List.of("Hi Ravi:1", "Are you free?:0")));
        // A failed retry must leave the unsent row as it was, createdAt included, and a reload
        // must still show it pending.
        assertNotNull(lastStored(id, "createdAt"));
        broadcast("ticketMessage", "ticketId", id);
        assertEquals(R.drawable.ic_access_time, statusIcon(rows(activity).get(1)));

        System.setProperty("backend.url", url);
        connectionReturns();
        // Once the real address is back, the next connectivity change sends the message: its
        // status becomes 1 and it takes the messageId the server assigned.
        Host.await(() -> stored(id).equals(List.of("Hi Ravi:1", "Are you free?:1")));
        JSONObject sent = post("getTicketData", ravi.key, "ticketId", id).getJSONObject("message");
        assertEquals("Are you free?", sent.getString("message"));
        assertEquals(sent.getString("messageId"), lastStored(id, "messageId"));
        Host.await(() -> statusIcon(rows(activity).get(1)) == R.drawable.ic_check);
    }

    @Test
    public void twoMessagesSentBeforeTheFirstReplyAreBothConfirmedInOrder() throws Exception {
        Accounts.Account asha = member("Asha"), ravi = member("Ravi");
        signIn(asha);
        String id = post("create", asha.key, "title", "Team help", "message", "Hi Ravi", "user", ravi.username).getString("data");
        pushTicket(id, asha.key);
        SupportActivity activity = launch("type", "openTicket", "ticketId", id);

        type(activity, R.id.message_input, "First");
        // Both sends happen before either is confirmed. The test waits until both rows show the
        // check icon, and the texts must keep the order they were typed in.
        shown(activity).getView().findViewById(R.id.send_message).performClick();
        type(activity, R.id.message_input, "Second");
        shown(activity).getView().findViewById(R.id.send_message).performClick();

        Host.await(() -> statusIcon(rows(activity).get(2)) == R.drawable.ic_check && statusIcon(rows(activity).get(1)) == R.drawable.ic_check);
        assertEquals(List.of("Hi Ravi", "First", "Second"), texts(activity, R.id.message_body));
    }

    @Test
    public void aChatWithAMemberCreatesTheirTicketThenReopensIt() throws Exception {
        Accounts.Account asha = member("Asha"), ravi = member("Ravi");
        signIn(asha);

        // Opening a chat with a member who has no ticket yet creates one on the server, titled
        // with their username and holding both users.
        SupportActivity first = launch("type", "chatWithMember", "username", ravi.username);
        Host.await(() -> chatId(first) != null);
        String id = chatId(first);
        assertEquals(ravi.username, db.getTicket(id).getTitle());
        JSONObject onServer = post("getTicketData", ravi.key, "ticketId", id);
        assertEquals(2, onServer.getJSONArray("users").length());

        pushTicket(id, asha.key);

        // Once the ticket is kept on this device, a second chat with the same member opens it at
        // once instead of creating another.
        SupportActivity again = launch("type", "chatWithMember", "username", ravi.username);
        assertEquals(id, chatId(again));
    }

    @Test
    public void aClosedSupportScreenNoLongerTakesTicketBroadcasts() {
        signIn(member("Nila"));
        Robolectric.buildActivity(SupportActivity.class).setup().pause().stop().destroy();
        // LocalBroadcastManager.sendBroadcast returns false when no receiver matches, so a
        // destroyed screen must have unregistered its openTicket receiver.
        assertFalse(LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("openTicket").putExtra("ticketId", "1")));
    }

    @Test
    public void aPushOpensItsTicketAtLaunchAndWhileSupportIsOpen() throws Exception {
        Accounts.Account asha = member("Asha"), ravi = member("Ravi");
        signIn(asha);
        store("201", "Payout", now - 100);
        store("201", "1", "Paid yet?", now - 50);
        store("202", "Login", now - 10);

        SupportActivity activity = launch("type", "openTicket", "ticketId", "201");
        // The launch extras type=openTicket and ticketId open that ticket's chat, with its title
        // in the action bar.
        assertEquals("201", chatId(activity));
        assertEquals("Payout", activity.getSupportActionBar().getTitle());
        assertEquals(List.of("Paid yet?"), texts(activity, R.id.message_body));

        // An openTicket broadcast while the screen is open switches the chat to the other ticket.
        broadcast("openTicket", "ticketId", "202");
        assertEquals("202", chatId(activity));
        assertEquals("Login", activity.getSupportActionBar().getTitle());

        // A ticket this device has not kept yet is fetched from the server, kept, then opened.
        String id = post("create", ravi.key, "title", "Team help", "message", "Hi Asha", "user", asha.username).getString("data");
        push(Map.of("type", "openTicket", "ticketId", id));
        Host.await(() -> id.equals(chatId(activity)));
        // The unknown ticket must be fetched from the server, kept with its title and opened with
        // its message, which is shown under Ravi's name.
        assertEquals("Team help", db.getTicket(id).getTitle());
        assertEquals(List.of("Hi Asha"), texts(activity, R.id.message_body));
        assertEquals("Ravi", texts(activity, R.id.name).get(0));
    }
}

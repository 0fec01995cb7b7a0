/*
 * Receives Firebase Cloud Messaging pushes and turns them into support-ticket updates or system
 * notifications. onMessageReceived branches on the data payload's "type". Ticket messages and
 * ticket records are written to TicketDatabase and announced through local broadcasts,
 * "openTicket" opens a stored ticket or fetches it, and other data pushes become notifications
 * with an optional link and image. fetchTicket fills in tickets that are not stored yet: it
 * requests them and feeds the reply back through handleTicketData, which ends in
 * handleTicketMessage. The launchIntent and notification fields are set while a message is handled
 * and read later by showNotificationWithMedia.
 */
package app.pelnetia.earn.inc;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.pelnetia.earn.R;
import app.pelnetia.earn.SplashScreen;
import app.pelnetia.earn.SupportActivity;
import app.pelnetia.earn.inc.database.TicketDatabase;
import app.pelnetia.earn.parser.TicketMessageFragment;
import app.pelnetia.earn.support.ticket.Message;
import app.pelnetia.earn.support.ticket.User;
import app.pelnetia.earn.support.ticket.ticket;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set to the splash screen in onCreate and replaced with a SupportActivity intent for ticket
     * messages. showNotificationWithMedia uses whatever this field holds when it runs.
     */
    private Intent launchIntent;
    /**
     * Kept so that showNotificationWithMedia can read the push's sound name. It is null when the
     * push has no notification part.
     */
    private RemoteMessage.Notification notification;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        notification = remoteMessage.getNotification();

        // A push with no data payload skips the type branches and goes straight to the foreground
        // check below.
        if (remoteMessage.getData().size() > 0) {

            // The "type" value selects the handler. A missing or unknown type falls through to the
            // notification path.
            if ("ticketMessage".equals(remoteMessage.getData().get("type"))) {
                launchIntent = new Intent(this, SupportActivity.class);
                launchIntent.putExtra("type", "openTicket");
                launchIntent.putExtra("ticketId", remoteMessage.getData().get("ticketId"));

                // The launch intent is set before the message is handled, so a notification shown
                // for this push opens the ticket.
                handleTicketMessage(remoteMessage.getData());
            } else if ("ticket".equals(remoteMessage.getData().get("type"))) {
                handleTicketData(remoteMessage.getData());
            } else if ("openTicket".equals(remoteMessage.getData().get("type"))) {
                openTicket(remoteMessage.getData().get("ticketId"));
            } else {
                handleNotificationMessage(remoteMessage);
            }
        }

        // Runs whichever data branch ran. The notification shown here carries only the title and
        // body, with no link or image.
        if (isAppInForeground() && remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }

    }


    @Override
    public void onNewToken(String token) {
        // Hands each new or refreshed token to AppUtils for registration.
        AppUtils.registerPushToken(getApplicationContext(), token);
    }

    @Override
    public void onCreate() {
        // Both fields are ready before any message arrives. The splash-screen intent is the
        // default target for notifications.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        launchIntent = new Intent(this, SplashScreen.class);
    }


    /**
     * Reads the optional "url" and "image" from the data payload; each stays null when its key is
     * absent. Nothing is shown unless the push also carries a notification part.
     */
    private void handleNotificationMessage(RemoteMessage remoteMessage) {
        String url = null, image = null;

        if (remoteMessage.getData().size() > 0) {
            Map<String, String> message = remoteMessage.getData();

            if (message.containsKey("url")) {
                url = message.get("url");
            }

            if (message.containsKey("image")) {
                image = message.get("image");
            }
        }


        if (remoteMessage.getNotification() != null) {
            showNotificationWithMedia(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), url, image);
        }
    }

    /**
     * The raw message JSON is broadcast on "ticketMessage" in every case, even when parsing fails.
     * The parsed message is stored with status 1 once the ticket exists locally;
     * otherwise the ticket is requested first.
     */
    private void handleTicketMessage(Map<String, String> data) {

        String ticketId = data.get("ticketId");

        // The broadcast carries the raw message string, so receivers parse it themselves.
        Intent messageIntent = new Intent("ticketMessage");
        messageIntent.putExtra("ticketId", ticketId);
        messageIntent.putExtra("message", data.get("message"));

        try {

            JSONObject messageData = new JSONObject(data.get("message"));
            Message message = TicketMessageFragment.parseMessage(messageData);
            // The message is marked as synced before it is stored, because it came from the
            // server.
            message.setStatus(Message.STATUS_SYNC);

            TicketDatabase ticketDatabase = new TicketDatabase(MyFirebaseMessagingService.this);
            // The ticket counts as stored only when the record returned for ticketId has the same
            // id.
            if (ticketId.equals(ticketDatabase.getTicket(ticketId).getTicketId())) {
                ticketDatabase.addMessage(data.get("ticketId"), message);
            } else {
                // Passes the whole payload along, so the message is stored once the fetched ticket
                // has been saved.
                fetchTicket(ticketId, data);
            }

        } catch (JSONException e) {
        }

        // Sent after the database work, so receivers that reload from the database can see the
        // stored message.
        localBroadcastManager.sendBroadcast(messageIntent);
    }


    /**
     * Show a notification to user
     */
    private void showNotification(String title, String message) {
        // Used for foreground pushes; it shows no link and no image.
        showNotificationWithMedia(title, message, null, null);
    }


    private void showNotificationWithMedia(String title, String message, String url, String imageUrl) {


        // The same channel id is used for the builder and for the channel created on Android O and
        // later.
        String channelId = getString(R.string.default_notification_channel_id);

        // With a link, the launch intent carries it as its data URI, so the opened activity can
        // read it.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!TextUtils.isEmpty(url)) {
            launchIntent.setData(Uri.parse(url));
        }

        // Request code 0 is shared by every notification. FLAG_ONE_SHOT lets the intent fire only
        // once, and FLAG_IMMUTABLE stops the receiver from changing it.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                launchIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );


        Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/raw/" + notification.getSound());
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(pendingIntent);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O on. Creating a channel that already exists does not
        // change its sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            NotificationChannel notificationChannel = new NotificationChannel(channelId, getResources().getString(R.string.app_name), importance);
            notificationChannel.setSound(alarmSound, audioAttributes);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        if (TextUtils.isEmpty(imageUrl)) {
            // Every notification uses id 0, so each one replaces the one shown before.
            notificationManager.notify(0, notificationBuilder.build());
        } else {
            ImageLoader imageLoader = RequestManager.getInstance(this).getImageLoader();
            // Volley's ImageLoader can call onResponse at once with a null bitmap when the image
            // is not cached, then again once it loads. The notification may therefore be posted
            // twice, first without the large icon.
            imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                    notificationBuilder.setLargeIcon(response.getBitmap());
                    notificationManager.notify(0, notificationBuilder.build());
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // If the image fails to load, the notification is still shown, without the
                    // large icon.
                    notificationManager.notify(0, notificationBuilder.build());
                }
            });
        }


    }

    private boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        // Compares only the first entry of the running-process list with this package name.
        return (runningAppProcesses.get(0).processName.equalsIgnoreCase(getPackageName()));
    }

    /**
     * Builds a ticket from the "ticket" JSON and stores it if it is new. Then it stores a member
     * and a user for each entry in "users" and passes the payload to handleTicketMessage. A
     * failure in the ticket or users JSON skips everything after it and is only printed.
     */
    private void handleTicketData(Map<String, String> data) {
        try {

            TicketDatabase ticketDatabase = new TicketDatabase(getApplicationContext());

            JSONObject ticketData = new JSONObject(data.get("ticket"));

            String ticketId = ticketData.getString("ticketId");


            ticket ticket = new ticket();
            ticket.setTicketId(ticketData.getString("ticketId"));
            ticket.setTitle(ticketData.getString("title"));
            ticket.setCreateAt(ticketData.getString("time"));
            ticket.setUserId(ticketData.getString("userId"));
            // Each stored ticket gets a random background color, saved as a string.
            ticket.setBgColor(String.valueOf(AppUtils.randomColor()));

            //add ticket data to local database
            String databaseTicketId = ticketDatabase.getTicket(ticket.getTicketId()).getTicketId();

            // Stores the ticket only when it is not already stored, so repeated pushes do not
            // duplicate it.
            if (!ticket.getTicketId().equals(databaseTicketId)) {
                ticketDatabase.addTicket(ticket);
            }


            JSONArray users = new JSONArray(data.get("users"));

            for (int i = 0; i < users.length(); i++) {
                // Each user has its own try, so one malformed entry does not stop the others.
                try {
                    ticketDatabase.addTicketMember(ticketId, users.getJSONObject(i).getString("userId"));
                    User user = new User();
                    user.setUsername(users.getJSONObject(i).getString("username"));
                    user.setUserId(users.getJSONObject(i).getString("userId"));
                    user.setName(users.getJSONObject(i).getString("name"));
                    user.setBgColor(AppUtils.randomColor());
                    user.setTicketId(ticketId);

                    ticketDatabase.addUser(user);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Ends in the message step, so the ticketMessage broadcast follows every ticket update
            // that gets this far.
            handleTicketMessage(data);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A known ticket is opened through a local "openTicket" broadcast. An unknown ticket is
     * requested from the server and opened once it is stored.
     */
    private void openTicket(String ticketId) {

        TicketDatabase ticketDatabase = new TicketDatabase(MyFirebaseMessagingService.this);
        // The ticket is opened right away only when it is stored locally.
        if (ticketId.equals(ticketDatabase.getTicket(ticketId).getTicketId())) {
            Intent intent = new Intent("openTicket");
            intent.putExtra("ticketId", ticketId);

            //send broadcast to open ticket
            localBroadcastManager.sendBroadcast(intent);
        } else {
            // The empty map has no "message", so fetchTicket sends the openTicket broadcast after
            // storing the ticket.
            fetchTicket(ticketId, new HashMap<String, String>());
        }
    }


    private void fetchTicket(final String ticketId, final Map<String, String> data) {

        LoginSession loginSession = new LoginSession(MyFirebaseMessagingService.this);
        String loginKey = loginSession.getPrivateKey();
        // The login key goes in the query string and the ticket id in the POST body.
        String url = "https://api.example/ajax/ticket.php?action=getTicketData&__nonce=NONCE_PLACEHOLDER&loginKey=" + loginKey;

        final Map<String, String> params = new HashMap<>();
        params.put("ticketId", ticketId);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject reply = new JSONObject(response);
                            // Copies the original payload so its message and type survive. Values
                            // from the reply override the ticket, users and ticketId entries.
                            Map<String, String> ticketData = new HashMap<>(data);
                            ticketData.put("ticket", reply.getString("ticket"));
                            ticketData.put("users", reply.getString("users"));
                            ticketData.put("ticketId", ticketId);
                            // Takes the message from the reply only when the push had none, so a
                            // pushed message is never replaced.
                            if (!data.containsKey("message") && reply.has("message")) {
                                ticketData.put("message", reply.getString("message"));
                            }
                            handleTicketData(ticketData);
                            // Only fetches started without a message, as from openTicket, open the
                            // ticket. The ticket-message path relies on the ticketMessage
                            // broadcast instead.
                            if (!data.containsKey("message")) {
                                Intent intent = new Intent("openTicket");
                                intent.putExtra("ticketId", ticketId);
                                localBroadcastManager.sendBroadcast(intent);
                            }
                        } catch (JSONException e) {
                        }
                    }
                }, new Response.ErrorListener() {

            // Failures are dropped, and the ticket stays unfetched until another push asks for it.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

        };

        // Goes through addToRequestQueue, which gives a 30-second timeout and no retries.
        RequestManager.getInstance(MyFirebaseMessagingService.this).addToRequestQueue(stringRequest);
    }

}

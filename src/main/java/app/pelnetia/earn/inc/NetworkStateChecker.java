/*
 * A broadcast receiver that, while Wi-Fi or mobile data is active, resends ticket messages queued
 * in TicketDatabase's unread-messages store. onReceive reads each queued row into a Message, posts
 * it with sendPendingMessage, and then clears the queue. Each reply or failure writes the message
 * back to the ticket through addMessage; only a 200 reply adds the server's id and the synced
 * status. The fields are set again on every onReceive, so the asynchronous listeners use the
 * session, database and context of the broadcast that queued them.
 */
package app.pelnetia.earn.inc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.pelnetia.earn.inc.database.TicketDatabase;
import app.pelnetia.earn.support.ticket.Message;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkStateChecker extends BroadcastReceiver {


    /**
     * These three fields are set in onReceive and read later by sendPendingMessage and its reply
     * listeners.
     */
    LoginSession session;
    TicketDatabase ticketDatabase;
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;

        session = new LoginSession(context);
        ticketDatabase = new TicketDatabase(context);

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Returns null when there is no network, and then nothing is sent or cleared.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        //if there is a network
        if (activeNetwork != null) {
            // Other network types, such as Ethernet, leave the queue untouched.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ||
                    activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                //if connected to wifi or mobile data plan

                Map<String, String> unReadTickets = new HashMap<String, String>();
                Cursor unReadMessageCursor = ticketDatabase.getUnreadMessages();

                if (unReadMessageCursor.moveToFirst()) {
                    do {
                        String unReadTicketId = unReadMessageCursor.getString(unReadMessageCursor.getColumnIndex("ticketId"));

                        // Rows without a ticket id are skipped and are still removed by the delete
                        // below.
                        if (unReadTicketId != null) {
                            final Message pendingMessage = new Message();

                            // The local message id is kept until a successful reply replaces it
                            // with the server's id.
                            pendingMessage.setMessageId(unReadMessageCursor.getString(unReadMessageCursor.getColumnIndex("messageId")));
                            pendingMessage.setUserId(unReadMessageCursor.getString(unReadMessageCursor.getColumnIndex("userId")));
                            pendingMessage.setMessage(unReadMessageCursor.getString(unReadMessageCursor.getColumnIndex("message")));
                            pendingMessage.setTime(unReadMessageCursor.getString(unReadMessageCursor.getColumnIndex("createdAt")));

                            sendPendingMessage(unReadTicketId, pendingMessage);
                        }
                    } while (unReadMessageCursor.moveToNext());
                }
                // Closed before the delete, so the cursor is not left open over rows that are
                // being removed.
                unReadMessageCursor.close();
                // The table is cleared right after queuing, before any reply. Each reply writes its
                // message back through addMessage, sent or not.
                ticketDatabase.deleteUnreadMessages();
            }
        }
    }

    /**
     * Posts one queued message and stores it through addMessage in every outcome. Only a 200 reply
     * adds the server id and the synced status.
     */
    private void sendPendingMessage(final String ticketId, final Message pendingMessage) {
        String loginKey = session.getPrivateKey();
        // The login key goes in the query string; the ticket id and the text go in the POST body.
        String url = "https://api.example/ajax/ticket.php?action=send&__nonce=NONCE_PLACEHOLDER&loginKey=" + loginKey;

        final Map<String, String> params = new HashMap<>();
        // Only the ticket and the text are sent. The user id and the time stay local.
        params.put("ticket", ticketId);
        params.put("message", pendingMessage.getMessage());

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {

                            JSONObject json = new JSONObject(response);
                            // Only status 200 counts as sent.
                            if (json.getInt("status") == 200) {

                                JSONObject data = json.getJSONObject("data");

                                //update message id of send message
                                pendingMessage.setMessageId(data.getString("messageId"));
                                pendingMessage.setStatus(Message.STATUS_SYNC);

                                ticketDatabase.addMessage(ticketId, pendingMessage);
                                // Sent as a system-wide broadcast through the context, not through
                                // LocalBroadcastManager.
                                context.sendBroadcast(new Intent("ticketMessageSave"));

                            } else {

                                //error
                                ticketDatabase.addMessage(ticketId, pendingMessage);
                            }
                        } catch (JSONException e) {

                            // An unreadable reply is handled like a rejected send: the message is
                            // stored without a server id or the synced status.
                            ticketDatabase.addMessage(ticketId, pendingMessage);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A network failure stores the message the same way, so its text is kept in the
                // ticket's messages.
                ticketDatabase.addMessage(ticketId, pendingMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

        };

        // Queued with a 30-second timeout and no retries.
        RequestManager.getInstance(context).addToRequestQueue(stringRequest);

    }
}

/*
 * Shows one ticket's message thread from TicketDatabase and sends new messages to the server.
 * loadMessages rebuilds the shared users map and message list from the database, and
 * MessageAdapter reads both by reference. sendMessage adds an unsynced message at once and then
 * posts it; a 200 reply swaps it for the server's synced copy and stores that copy, while every
 * other outcome stores the local copy. Receivers registered in onStart and removed in onStop
 * reload the thread on a "ticketMessage" local broadcast for this ticket or on a
 * "ticketMessageSave" broadcast sent through the context.
 */
package app.pelnetia.earn.parser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.database.TicketDatabase;
import app.pelnetia.earn.support.ticket.Message;
import app.pelnetia.earn.support.ticket.User;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketMessageFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_LOGIN_KEY = "loginKey";
    private static final String ARG_TICKET_ID = "ticketId";
    private static final String ARG_TICKET_TITLE = "ticketTitle";

    /**
     * One column by default; more than 1 switches to a grid.
     */
    private int columnCount = 1;
    /**
     * Used only in the send request's URL.
     */
    private String loginKey;
    private String ticketId;
    private String ticketTitle;
    /**
     * The stored username; MessageAdapter compares it with authors' usernames, and sendMessage
     * removes "HC" from it to build a message's user id.
     */
    private String senderId;

    private EditText messageInput;

    /**
     * Filled by loadMessages from the ticket's members and shared with MessageAdapter by
     * reference.
     */
    private final HashMap<String, User> usersById = new HashMap<String, User>();
    /**
     * Shared with MessageAdapter by reference; it is only ever changed in place.
     */
    private final ArrayList<Message> messages = new ArrayList();
    private MessageAdapter adapter;
    private RecyclerView recyclerView;
    private TicketDatabase database;

    /**
     * Cleared in onDetach; the adapter keeps the listener it got in onCreate.
     */
    private TicketMessageListener listener;

    public TicketMessageFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TicketMessageListener) {
            listener = (TicketMessageListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            loginKey = getArguments().getString(ARG_LOGIN_KEY);
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            ticketId = getArguments().getString(ARG_TICKET_ID);
            ticketTitle = getArguments().getString(ARG_TICKET_TITLE);

            // Sets the title early from the arguments; loadMessages later replaces it with the
            // title stored in the database.
            if(!TextUtils.isEmpty(ticketTitle)){
                listener.setTitle(ticketTitle);
            }

        }

        senderId = new UserDataStore(this.getContext()).getUsername();

        database = new TicketDatabase(this.getContext());

        // Built once, with the shared map and list and the listener set in onAttach.
        adapter = new MessageAdapter(senderId, usersById, messages, listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ticketmessage_list, container, false);
        Context context = view.getContext();
        recyclerView = view.findViewById(R.id.list);

        if (columnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        }

        TextView sendButton = view.findViewById(R.id.send_message);

        sendButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v){
                onSendClicked(v);
            }
        });

        messageInput = view.findViewById(R.id.message_input);
        // Any focus change, gained or lost, scrolls to the newest message.
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                scrollToBottom();
            }
        });
        messageInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The Enter key-down sends and is consumed; the matching key-up and all other keys
                // go on to the EditText.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    sendMessage();

                    return true;
                } else {
                    return false;
                }
            }
        });

        // Set the adapter
        recyclerView.setAdapter(adapter);

        // The first load runs once recyclerView exists, because loadMessages scrolls it.
        this.loadMessages();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Reloads on every "ticketMessageSave" broadcast, whatever ticket it concerns.
     */
    private BroadcastReceiver refreshMessages = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMessages();
        }
    };

    /**
     * Reloads only when the broadcast's "ticketId" extra equals this fragment's ticket; the try
     * covers only the reload.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(ticketId.equals( intent.getExtras().getString("ticketId") ) ){
                try {
                    loadMessages();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
         }
    };

    @Override
    public void onStart(){
        super.onStart();
        // Both receivers live only from onStart to onStop, so their register and unregister calls
        // must stay paired in these two callbacks.
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(
            messageReceiver,
            new IntentFilter("ticketMessage")
        );
        // From Android 14 a receiver of the app's own broadcasts has to say it is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED means only broadcasts from inside this app reach
            // refreshMessages.
            getContext().registerReceiver(refreshMessages, new IntentFilter("ticketMessageSave"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(refreshMessages, new IntentFilter("ticketMessageSave"));
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(messageReceiver);
        getContext().unregisterReceiver(refreshMessages);
    }

    /**
     * Full rebuild in three steps: the title, then the member map, then one Message per cursor row
     * in query order. getTicket must find ticketId, because its title is read directly.
     */
    private void loadMessages() {

        ticketTitle = database.getTicket(ticketId).getTitle();
        listener.setTitle(ticketTitle);

        usersById.clear();
        messages.clear();

        database.getMessages(ticketId).close();

        ArrayList<User> ticketMembers = database.getTicketMembers(ticketId);

        for(int i = 0; i < ticketMembers.size(); i++){
            // Keyed by userId, so a member listed twice keeps the later entry.
            usersById.put( ticketMembers.get(i).getUserId(), ticketMembers.get(i) );
        }

        //adapters are notify-able, when the underlying data changes, they notify the
        //views so that they redraw themselves.
        Cursor rsMessages = database.getMessages(ticketId);
        // moveToFirst returns false for an empty result, which leaves the list empty after the
        // clear above.
        if (rsMessages.moveToFirst()) {

            do {

                Message message = new Message();

                // Columns are looked up by name on each row; createdAt becomes the time string
                // that MessageViewHolder parses as an int.
                message.setMessageId( rsMessages.getString(rsMessages.getColumnIndex( "messageId") ) );
                message.setUserId( rsMessages.getString(rsMessages.getColumnIndex( "userId") ) );
                message.setMessage( rsMessages.getString(rsMessages.getColumnIndex( "message") ) );
                message.setTime( rsMessages.getString(rsMessages.getColumnIndex( "createdAt") ) );
                message.setStatus( rsMessages.getInt(rsMessages.getColumnIndex( "status") ) );

                messages.add( message );
                adapter.notifyDataSetChanged();
                scrollToBottom();

            } while (rsMessages.moveToNext());
        }
        // Closed after the loop, so the cursor is released whether or not it had rows.
        rsMessages.close();
    }

    private void scrollToBottom() {
        recyclerView.scrollToPosition(messages.size() - 1);
    }

    /**
     * Optimistic send: the message appears at once as unsynced, the input is cleared, and a POST
     * is queued. Only a 200 reply swaps it for the server's copy; non-200 replies, bad JSON and
     * network errors each store the local copy in the database and leave it in the list.
     */
    private void sendMessage(){
        final String messageBody = messageInput.getText().toString();
        // Only a zero-length input is ignored; text made only of spaces is still sent.
        if (TextUtils.isEmpty(messageBody)) return;

        // No messageId yet; the user id is the username with every "HC" removed, and the time is
        // epoch seconds as a string.
        Message newMessage = new Message(null, this.senderId.replace("HC", ""), messageBody, String.valueOf(System.currentTimeMillis()/1000));
        // status 0: placed locally, not yet confirmed by the server
        newMessage.setStatus(Message.STATUS_UNSYNC);
        // Added before the request; the notify at the end of this method draws it.
        messages.add(newMessage);

        // Cleared at once, so from here the text lives only in messageBody and the request.
        messageInput.setText("");

        String url = "https://api.example/ajax/ticket.php?action=send&__nonce=YOUR_NONCE&loginKey="+loginKey;

        final HashMap<String, String> params = new HashMap<>();
        // Body fields are the ticket id and the text; loginKey travels in the URL.
        params.put("ticket", ticketId);
        params.put("message", messageBody);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {

                        JSONObject jsonRes = new JSONObject(response);

                        if(jsonRes.getInt("status")==200){
                            // Swaps the optimistic entry for the server's version and stores only
                            // that version in the database.
                            messages.remove(newMessage);
                            Message sentMessage = parseMessage( jsonRes.getJSONObject("data") );
                            sentMessage.setStatus(Message.STATUS_SYNC);
                            messages.add(sentMessage);
                            database.addMessage(ticketId, sentMessage);

                            adapter.notifyDataSetChanged();
                            scrollToBottom();
                        } else {
                            // A non-200 reply stores the unsynced local copy, which stays in the
                            // list with its clock icon.
                            database.addMessage(ticketId, newMessage);
                        }
                    } catch (JSONException e) {
                            database.addMessage(ticketId, newMessage);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or HTTP error stores the same unsynced local copy.
                    database.addMessage(ticketId, newMessage);
                }
            }
        ) {
            @Override
            protected Map<String,String> getParams(){
                return params;
            }

        };

        RequestManager.getInstance(this.getContext()).addToRequestQueue(stringRequest);

        // Draws the new message right away; the success handler notifies again after the swap.
        adapter.notifyDataSetChanged();
        scrollToBottom();
    }


    public static TicketMessageFragment newInstance(String loginKey, String ticketId, String ticketTitle, int columnCount) {
        TicketMessageFragment fragment = new TicketMessageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOGIN_KEY, loginKey);
        args.putString(ARG_TICKET_TITLE, ticketTitle);
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString(ARG_TICKET_ID, ticketId);

        fragment.setArguments(args);
        return fragment;
    }

    private void onSendClicked(View v) {
        sendMessage();
    }

    /**
     * Reads messageId, message, time and userId in that order. The first missing key skips every
     * later field, the status included, and the partly filled Message is still returned with the
     * JSONException dropped.
     */
    public static Message parseMessage(JSONObject data){
        Message message = new Message();
        try {
            message.setMessageId( data.getString("messageId") );
            message.setMessage(data.getString("message"));
            message.setTime(data.getString("time"));
            message.setUserId(data.getString("userId"));
            message.setStatus(Message.STATUS_SYNC);
        } catch (JSONException e) {
        }
        return message;
    }

    /**
     * Implemented by the host activity: handling message taps and setting the toolbar title.
     */
    public interface TicketMessageListener {
        void onMessageClicked(Message message);
        void setTitle(String title);
    }
}

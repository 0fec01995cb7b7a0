/*
 * Collects a title and a first message for a new support ticket and posts them to the server with
 * Volley. attemptSubmit checks both fields, locks the button and clears params, and then
 * submitTicket builds a local ticket record and queues a POST whose body is the shared params map.
 * On status 200 the returned id is stored with the ticket in TicketDatabase and passed to the
 * host's onTicketCreated; other replies report errors through the same listener. setUser can stage
 * a "user" value before the view exists, and onCreateView then copies it into the title field and
 * submits straight away.
 */
package app.pelnetia.earn.parser;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.database.TicketDatabase;
import app.pelnetia.earn.support.ticket.ticket;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewTicketFragment extends Fragment {

    private static final String ARG_LOGIN_KEY = "loginKey";

    /**
     * Appended to the request URL; it stays null when the fragment got no arguments.
     */
    private String loginKey;

    /**
     * Request body for the POST. getParams returns this map itself, so it carries over between
     * submissions, and attemptSubmit clears it before each one.
     */
    private final HashMap<String, String> params = new  HashMap<>();
    /**
     * Set by setUser and used up by the next onCreateView, which then submits without a tap.
     */
    private boolean sendPending = false;

    /**
     * The hosting activity; set in onAttach and cleared in onDetach.
     */
    private NewTicketListener listener;

    private EditText titleInput;
    private EditText messageInput;
    private MaterialButton submitButton;
    private ProgressBar progressBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement NewTicketListener; any other host fails at attach.
        if (context instanceof NewTicketListener) {
            listener = (NewTicketListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            loginKey = getArguments().getString(ARG_LOGIN_KEY);
        }

        // listener is available here because the fragment lifecycle runs onAttach before onCreate.
        listener.setTitle( getResources().getString(R.string.action_new_ticket) );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_new_ticket, container, false);

        titleInput = view.findViewById(R.id.title);
        messageInput = view.findViewById(R.id.message);
        submitButton = view.findViewById(R.id.createTicket);
        progressBar = view.findViewById(R.id.progress);

        submitButton.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                attemptSubmit();
            }
        });

        this.setLoading( false );

        // Staged path: the value from setUser becomes the title and submitTicket runs directly,
        // skipping attemptSubmit's checks and its button lock.
        if( sendPending ) { titleInput.setText(params.get("user")); this.submitTicket(); }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Puts loginKey in the arguments bundle, so it comes back when the fragment is re-created.
     */
    public static NewTicketFragment newInstance(String loginKey) {
        NewTicketFragment fragment = new NewTicketFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOGIN_KEY, loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    private void attemptSubmit(){

        // When this fails, validateInputs has already set the error and the focus, so nothing more
        // is done.
        boolean cancel = !validateInputs();

        if (!cancel) {
            // Locks the button until the response or error handler unlocks it, so a second tap
            // cannot queue a duplicate request.
            submitButton.setFocusable(false);
            submitButton.setClickable(false);

            // Removes values from an earlier submission, a staged "user" included, before
            // submitTicket adds title and message again.
            params.clear();
            this.submitTicket();
        }

    }

    /**
     * Checks the title before the message; the first empty field gets the error and focus, so at
     * most one field is flagged per try.
     */
    private boolean validateInputs(){
        if (TextUtils.isEmpty(titleInput.getText().toString())) {
            titleInput.setError(getResources().getString(R.string.error_field_required));
            titleInput.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(messageInput.getText().toString())) {
            messageInput.setError(getResources().getString(R.string.error_field_required));
            messageInput.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Shows or hides the progress bar.
     */
    public void setLoading(final boolean show) {
        if(show){
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Only stages the value. Submission happens in onCreateView, so a call made after the view
     * exists sends nothing until the view is built again.
     */
    public void setUser(String user){
        this.params.put("user", user);
        sendPending = true;
    }

    private void submitTicket(){
        this.setLoading(true);
        // Cleared at once, so rebuilding the view while the request runs does not submit a second
        // time.
        sendPending = false;

        titleInput.setFocusable(false);
        messageInput.setFocusable(false);

        String title = titleInput.getText().toString();
        String message = messageInput.getText().toString();

        // Local record of the ticket; it gets its id and colour, and is stored, only if the server
        // answers 200.
        ticket newTicket = new ticket();
        newTicket.setTitle( title );
        // The user id is the stored username with every "HC" removed.
        newTicket.setUserId( new UserDataStore(this.getContext()).getUsername().replace("HC", "") );
        // Creation time as whole epoch seconds.
        newTicket.setCreateAt(String.valueOf(System.currentTimeMillis()/1000));

        params.put("title", title);
        params.put("message", message);

        // loginKey travels in the query string; title, message and any staged user travel in the
        // POST body through getParams.
        String url = "https://api.example/ajax/ticket.php?action=create&__nonce=YOUR_NONCE&loginKey="+loginKey;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    setLoading(false);
                    titleInput.setFocusable(true);
                    messageInput.setFocusable(true);
                    try {
                        JSONObject jsonRes = new JSONObject(response);
                        // The server answers with status 200 and the new ticket id in "data", or
                        // with an "err" array whose entries are each shown separately.
                        if(jsonRes.getInt("status")==200){
                            newTicket.setTicketId(jsonRes.getString("data"));
                            // The avatar colour is chosen once here and stored, so TicketAdapter
                            // draws the same colour on every bind.
                            newTicket.setBgColor(String.valueOf(AppUtils.randomColor()));
                            new TicketDatabase(getContext()).addTicket(newTicket);
                            listener.onTicketCreated(jsonRes.getString("data"));
                        } else {
                            JSONArray errs = jsonRes.getJSONArray("err");
                            for(int i=0; i < errs.length(); i++ )listener.showError(errs.getString(i));
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                    // Reached after any outcome of the JSON parsing, since the catch swallows
                    // those errors, so the button is unlocked in every case.
                    submitButton.setFocusable(true);
                    submitButton.setClickable(true);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP errors restore every control and show one generic
                    // connectivity message, unless the form has left its screen meanwhile.
                    setLoading(false);
                    titleInput.setFocusable(true);
                    messageInput.setFocusable(true);
                    submitButton.setFocusable(true);
                    submitButton.setClickable(true);
                    if (listener != null) listener.showError( getResources().getString(R.string.error_no_internet_connection ));
                }
            }
        ) {
            @Override
            protected Map<String,String> getParams(){
                // Volley reads the body from the live field, not from a copy.
                return params;
            }

        };

        RequestManager.getInstance(this.getContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Implemented by the host activity: what to open after creation, the toolbar title, and how
     * errors are shown.
     */
    public interface NewTicketListener {

        void onTicketCreated( String ticketId );
        void setTitle( String title );

        void showError( String error );

    }
}

/*
 * Hosts the support ticket screens as fragments swapped into one container. onCreate shows the
 * ticket list without a back-stack entry, then handles a launch intent whose type extra asks to
 * open a ticket or to chat with a member. Chats and the new-ticket form are pushed onto the back
 * stack, so up or back returns to the list. A local broadcast named openTicket carrying a ticketId
 * also opens a chat, and every back-stack change reapplies the action bar setup.
 */
package app.pelnetia.earn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Explode;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.NetworkStateChecker;
import app.pelnetia.earn.inc.database.TicketDatabase;
import app.pelnetia.earn.support.ticket.Message;
import app.pelnetia.earn.support.ticket.User;
import app.pelnetia.earn.support.ticket.ticket;

import com.google.android.material.snackbar.Snackbar;

public class SupportActivity extends AppCompatActivity implements app.pelnetia.earn.parser.TicketMessageFragment.TicketMessageListener,FragmentManager.OnBackStackChangedListener,app.pelnetia.earn.parser.TicketListFragment.TicketListListener
        ,app.pelnetia.earn.parser.NewTicketFragment.NewTicketListener {

    FragmentTransaction transaction;
    FragmentManager fragmentManager;

    // Fragment references
    app.pelnetia.earn.parser.TicketListFragment ticketListFragment;
    app.pelnetia.earn.parser.NewTicketFragment newTicketFragment;

    // Authentication manager
    private LoginSession authManager;

    // Broadcast receiver for ticket opening events
    private BroadcastReceiver ticketOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onCreate and unregistered in onDestroy. A broadcast without extras
            // throws inside this try and is only logged.
            try {
                Bundle extra = intent.getExtras();
                String ticketId = extra.getString("ticketId");
                openTicket(ticketId);
            }catch (Exception exc){
                exc.printStackTrace();
            }

        }
    };

    /**
     * Handle specific intent types for starting activity.
     */
    public void handleIntentType(){
        Intent intent = getIntent();
        // A launch with no extras or no type extra throws inside the try (switching on a null
        // String throws NullPointerException) and is only logged, leaving the ticket list shown;
        // unknown types do nothing.
        try {
            Bundle extras = intent.getExtras();
            String type = extras.getString("type");

            switch (type){
                case "openTicket":
                    openTicket(extras.getString("ticketId"));
                    break;
                case "chatWithMember":
                    String username = extras.getString("username");
                    openChatWithUsername(username);
                    break;
            }

        }catch (Exception exc){
            exc.printStackTrace();
        }
    }

    /**
     * Open chat with specified username.
     */
    private void openChatWithUsername(String username){
        // Looks up the member's user id by username, then the stored user. An existing ticket id
        // reopens that conversation; otherwise the new-ticket form is preset with the username and
        // shown.
        TicketDatabase ticketDatabase = new TicketDatabase(this);
        String id = ticketDatabase.findUserIdByUsername(username);
        User user = ticketDatabase.getUser(id);

        if(!TextUtils.isEmpty(user.getTicketId())){
            openTicket(user.getTicketId());
        }else{
            newTicketFragment.setUser(username);
            openNewTicket();
        }

    }

    @Override
    public void openNewTicket() {
        showFragment(newTicketFragment,true);
    }

    /**
     * Display fragment with optional back stack.
     */
    void showFragment(Fragment fragment, boolean shouldAddToBackStack){
        // Replaces whatever is in the fragment container, with slide animations. With the
        // back-stack flag, the replaced fragment comes back on back or up.
        fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.frag_slide_in,R.anim.frag_slide_out);
        transaction.replace(R.id.fragment, fragment);
        if(shouldAddToBackStack) {
            // A null name adds an unnamed entry, which popBackStack removes one at a time.
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Display fragment without back stack.
     */
    void showFragment(Fragment fragment){
        showFragment(fragment,false);
    }

    @Override
    public void onBackStackChanged() {
        // Each push or pop reapplies the up arrow and shows the action bar again.
        setupActionBar();
    }

    @Override
    public void showError(String err) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.fragment), err, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.colorError));
        snackbar.show();
    }

    /**
     * Setup and configure the action bar.
     */
    public void setupActionBar(){
        try {
            // Any exception here, such as from a missing action bar, is swallowed without logging.
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.show();
        }catch (Exception exc){

        }
    }

    @Override
    public boolean onSupportNavigateUp() {

        // With entries on the back stack, up pops one fragment. At the list, up falls through to
        // the default handling and a back press, which leaves the activity. The event is always
        // reported as handled.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onSupportNavigateUp();
            super.onBackPressed();
        }

        return true;
    }


    @Override
    public void onTicketCreated(String ticketId) {
        // The new-ticket form was pushed onto the back stack, so this back press pops it before
        // the new ticket's chat is pushed. Back from that chat then lands on the list, not on the
        // form.
        super.onBackPressed();
        openTicket(ticketId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content transitions must be requested before super.onCreate and setContentView add the
        // content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // enable content transitions
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

            // set enter and exit transitions
            getWindow().setEnterTransition(new Explode());
            getWindow().setExitTransition(new Explode());
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        setupActionBar();

        // Initialize controllers
        authManager = new LoginSession(this);

        NetworkStateChecker networkStateChecker = new NetworkStateChecker();
        registerReceiver(networkStateChecker,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Listen for ticket open events
        LocalBroadcastManager.getInstance(this).registerReceiver(ticketOpenReceiver,
                new IntentFilter("openTicket"));

        // Initialize fragment instances
        ticketListFragment = app.pelnetia.earn.parser.TicketListFragment.newInstance(authManager.getPrivateKey(),1);
        // Both fragments take the private key, so authManager has to be created before them.
        newTicketFragment = app.pelnetia.earn.parser.NewTicketFragment.newInstance(authManager.getPrivateKey());

        // Load initial ticket list
        showFragment(ticketListFragment);

        // Runs after the list is committed, so an opened ticket or chat stacks on top of it and
        // back returns to the list.
        handleIntentType();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the openTicket registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ticketOpenReceiver);
        super.onDestroy();
    }

    /**
     * Open specific support ticket in chat view.
     * @param ticketId Unique identifier for the ticket
     */
    public void openTicket(String ticketId){
        // A bare ticket id carries no title, so the chat opens with a null title.
        openChat(ticketId,null);
    }

    @Override
    public void onMessageClicked(Message message) {

    }

    public void openChat(String ticketId,String title){
        app.pelnetia.earn.parser.TicketMessageFragment ticketMessageFragment = app.pelnetia.earn.parser.TicketMessageFragment.newInstance(authManager.getPrivateKey(),ticketId,title,1);
        showFragment(ticketMessageFragment,true);
    }


    @Override
    public void setTitle(String title) {
        try{
            // Fragments call this. A failure such as a missing action bar is logged rather than
            // thrown.
            getSupportActionBar().setTitle(title);
        }catch (Exception exc){
            exc.printStackTrace();
        }
    }

    @Override
    public void openTicket(ticket ticketItem) {
        // Ticket items from the list pass their own title on to the chat.
        openChat(ticketItem.getTicketId(),ticketItem.getTitle());
    }
}

/*
 * Lists the support tickets stored in TicketDatabase and reloads them on pull-to-refresh and on
 * local broadcasts. onCreate builds the list, database and adapter and registers refreshReceiver
 * for the "ticket" and "ticketMessage" actions. onCreateView wires the RecyclerView, the
 * new-ticket button and the swipe layout, then does the first load. loadTickets refills the one
 * shared list in place and shows either the list or an empty-state text. Taps, the new-ticket
 * button and the title all go through the host's TicketListListener.
 */
package app.pelnetia.earn.parser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.database.TicketDatabase;
import app.pelnetia.earn.support.ticket.ticket;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 */
public class TicketListFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_LOGIN_KEY = "loginKey";

    /**
     * One column by default; 1 or less gives a linear list and more gives a grid.
     */
    private int columnCount = 1;

    /**
     * Cleared in onDetach, but the adapter keeps the reference it was given in onCreate.
     */
    private TicketListListener listener;

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private FrameLayout loadingView;
    private TicketAdapter adapter;
    private TicketDatabase database;
    /**
     * The one list shared with the adapter; loadTickets changes its contents rather than replacing
     * it, so the adapter always reads the current rows.
     */
    private ArrayList<ticket> tickets;
    private TextView emptyText;

    /**
     * Reloads the whole list from the local database on either broadcast action registered in
     * onCreate, until onDestroy.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadTickets();
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TicketListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement TicketListListener; any other host fails at attach.
        if (context instanceof TicketListListener) {
            listener = (TicketListListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getInt gives 0 when the key is missing, and onCreateView treats 0 like one column.
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            getArguments().getString(ARG_LOGIN_KEY);
        }

        tickets = new ArrayList<>();
        database = new TicketDatabase( this.getContext() );
        // Built after onAttach, so the adapter gets the host listener and the still-empty list
        // before any view exists.
        adapter = new TicketAdapter(tickets, listener);

        // Two registrations of one receiver; the single unregisterReceiver call in onDestroy
        // removes both.
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(
            refreshReceiver,
            new IntentFilter("ticket")
        );
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(
            refreshReceiver,
            new IntentFilter("ticketMessage")
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ticket_list, container, false);
        // Set the adapter
        Context context = view.getContext();
        recyclerView = view.findViewById(R.id.list);
        loadingView = view.findViewById(R.id.loading);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Example: a columnCount of 3 gives a three-column grid, while 0 or 1 gives a vertical
        // list.
        if (columnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        }

        recyclerView.setAdapter(adapter);

        FloatingActionButton newTicketButton = view.findViewById(R.id.newTicket);

        newTicketButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Where the new-ticket form is opened is left to the host.
                listener.openNewTicket();
            }
        });

        emptyText = view.findViewById(R.id.noTicket);

        swipeRefresh = view.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh reads only the local database; loadTickets turns the spinner
                    // off again.
                    loadTickets();
                }
            }
        );


        // The first load runs only now, because loadTickets touches views that exist only from
        // here on.
        this.loadTickets();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate, so broadcasts stop reaching this fragment.
        LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set in both onStart and onResume, so it is restored whenever the fragment
        // returns.
        listener.setTitle(getResources().getString(R.string.title_activity_support));
    }

    @Override
    public void onStart() {
        super.onStart();
        listener.setTitle(getResources().getString(R.string.title_activity_support));
    }

    /**
     * Stores the column count and login key as arguments so they come back when the fragment is
     * re-created.
     */
    public static TicketListFragment newInstance(String loginKey, int columnCount) {
        TicketListFragment fragment = new TicketListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString(ARG_LOGIN_KEY, loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Synchronous full reload: clears the list, hides every state view, reads all tickets, then
     * shows exactly one state. Example: zero rows shows only noTicket; three rows shows only the
     * list. It also hides loadingView and stops the swipe spinner.
     */
    private void loadTickets(){
        tickets.clear();

        loadingView.setVisibility(View.GONE);

        recyclerView.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);

        ArrayList<ticket> loadedTickets = database.getAllTickets();

        tickets.addAll( loadedTickets );

        if(tickets.size() == 0){
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
        }
        swipeRefresh.setRefreshing(false);
        // The adapter shares this list, so it needs only this notification after the refill.
        adapter.notifyDataSetChanged();
    }

    /**
     * Toggles only the loading overlay; loadTickets hides it again on every reload.
     */
    public void setLoading(final boolean show) {
        if(show){
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }


    /**
     * Implemented by the host activity: opening a ticket, the toolbar title, and the new-ticket
     * form.
     */
    public interface TicketListListener {
        void openTicket(ticket ticket);
        void setTitle( String title );
        void openNewTicket();
    }
}

/*
 * Fetches the user's tournaments and sorts them into three buckets: featured-and-live, live, and
 * everything else. The three tabs (positions 0, 1 and 2) copy one bucket into visibleTournaments.
 * That list is the one the adapter was created with, so it is only changed in place and followed
 * by notifyDataSetChanged. An adapter observer swaps in the empty view whenever the visible list
 * has no items. After a successful load the live bucket is shown and tab 1 is selected.
 */
package app.pelnetia.earn.gamezone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;
import app.pelnetia.earn.TournamentActivity;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.model.Tournament;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TournamentListFragment extends Fragment {

    /**
     * Values of 1 or less give a vertical list; larger values give a grid with that many columns.
     */
    private int columnCount = 1;
    private String loginKey;
    private RecyclerView recyclerView;
    private TournamentAdapter adapter;
    /**
     * visibleTournaments is the adapter's backing list and must not be reassigned. The other three
     * are filled only by loadTournaments.
     */
    private ArrayList<Tournament> visibleTournaments, featuredTournaments, otherTournaments, activeTournaments;
    private OnTournamentClickListener tournamentClickListener;
    View rootView;
    private ProgressBar loadingBar;
    TabLayout tabs;
    TextView emptyView;

    public TournamentListFragment() {
        tournamentClickListener = new OnTournamentClickListener() {
            @Override
            public void onTournamentClick(Tournament tournament) {
                Intent intent = new Intent(getContext(), TournamentActivity.class);
                // The tournament goes in as an object extra, so Tournament must be Parcelable or
                // Serializable for this overload to apply.
                intent.putExtra("tournament", tournament);
                startActivity(intent);
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            loginKey = getArguments().getString("loginKey");
            // getInt returns 0 when the key is absent, which falls into the single-column branch.
            columnCount = getArguments().getInt("column-count");
        }

        visibleTournaments = new ArrayList<>();
        activeTournaments = new ArrayList<>();
        otherTournaments = new ArrayList<>();
        featuredTournaments = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tournament_list, container, false);

        // Set the adapter
        Context context = getContext();
        recyclerView = rootView.findViewById(R.id.list);
        if (columnCount <= 1) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setSmoothScrollbarEnabled(true);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        }
        recyclerView.setHasFixedSize(false);
        emptyView = rootView.findViewById(R.id.emptyView);
        loadingBar = rootView.findViewById(R.id.progressBar);
        // The adapter keeps visibleTournaments, so changes to that list show up after each notify
        // call.
        adapter = new TournamentAdapter(visibleTournaments, tournamentClickListener);
        // Switches between emptyView and the list each time the observer fires, based on
        // adapter.getItemCount() being above zero.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (adapter.getItemCount() > 0) {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }


            }
        });
        recyclerView.setAdapter(adapter);

        tabs = rootView.findViewById(R.id.tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
                public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Clears and then refills from one bucket. A tab position other than 0 to 2 leaves
                // the list empty and shows the empty view.
                visibleTournaments.clear();
                switch(tab.getPosition()){
                    case 0:
                        visibleTournaments.addAll(featuredTournaments);
                        break;
                    case 1:
                        visibleTournaments.addAll(activeTournaments);
                        break;
                    case 2:
                        visibleTournaments.addAll(otherTournaments);
                        break;

                }
                adapter.notifyDataSetChanged();
            }
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        return rootView;
    }



    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the adapter keeps the instance it received in onCreateView.
        tournamentClickListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onStart() {
        super.onStart();
        // onCreateView runs before onStart, so the adapter exists here. The notify lets the
        // observer set the empty view for the current list.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Runs on each view creation, so every return from the back stack reloads the tournaments.
        loadTournaments();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Can be called before onCreateView, when the adapter is still null.
        if (isVisibleToUser && adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Receives clicks on a tournament in the list.
     */
    public interface OnTournamentClickListener {
        void onTournamentClick(Tournament item);
    }

    /**
     * The column count and login key go into the arguments, which onCreate reads.
     */
    public static TournamentListFragment newInstance(String loginKey, int columnCount) {
        TournamentListFragment fragment = new TournamentListFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        args.putString("loginKey", loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The same as calling newInstance(loginKey, 1).
     */
    public static TournamentListFragment newInstance(String loginKey) {
        TournamentListFragment fragment = new TournamentListFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", 1);
        args.putString("loginKey", loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    private void loadTournaments() {
        setLoading(true);
        String url = "https://api.example/ajax/tournament.php?action=get&__nonce=NONCE_PLACEHOLDER&loginKey=" + loginKey;
        StringRequest request = new StringRequest(Request.Method.POST, url,
                (response) -> {
                    // All four lists are cleared on any successful response, so a status other
                    // than 200 leaves them empty, and the adapter is told at once.
                    visibleTournaments.clear();
                    activeTournaments.clear();
                    featuredTournaments.clear();
                    otherTournaments.clear();
                    adapter.notifyDataSetChanged();
                    setLoading(false);

                    try {
                        JSONObject data = new JSONObject(response);
                        if (data.getInt("status") == 200) {
                            JSONArray rowsData = data.getJSONArray("data");
                            Gson gson = new GsonBuilder().create();
                            // An empty result hides the whole root view. No code in this class
                            // makes it visible again.
                            if (rowsData.length() == 0) {
                                rootView.setVisibility(View.GONE);
                            }
                            for (int i = 0; i < rowsData.length(); i++) {
                                JSONObject rowObj = rowsData.getJSONObject(i);
                                Tournament tournament = gson.fromJson(rowObj.toString(), Tournament.class);
                                // Example: featured but not live goes to otherTournaments, and
                                // live but not featured goes to activeTournaments.
                                if(tournament.isFeatured() && tournament.isLive())
                                    featuredTournaments.add(tournament);
                                else if(tournament.isLive()) {
                                    activeTournaments.add(tournament);
                                }
                                else
                                    otherTournaments.add(tournament);
                            }
                            // Filled directly because select() does not call onTabSelected when
                            // tab 1 is already selected. When it does fire, it rebuilds the same
                            // content.
                            visibleTournaments.addAll(activeTournaments);
                            adapter.notifyDataSetChanged();
                            // Assumes the layout has at least two tabs; otherwise getTabAt returns
                            // null.
                            tabs.getTabAt(1).select();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                (error) -> {
                    // On a network error the lists keep their previous contents and only the
                    // progress bar is hidden.
                    setLoading(false);
                    error.printStackTrace();
                }

        ) {

        };
        RequestManager.getInstance(getContext()).addToRequestQueue(request);
    }

    /**
     * Switches between the progress bar and the list. The empty view is left alone here and is
     * handled by the adapter observer.
     */
    void setLoading(boolean loading) {
        if (loading) {
            loadingBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
        }
    }


}

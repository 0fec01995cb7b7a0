/*
 * Fetches the referral team for a loginKey from the team endpoint and shows it as an expandable
 * list with one group per level. Each time the view is created, loadTeam shows the progress bar
 * and queues a POST through RequestManager. The response becomes a list of level groups plus a map
 * from level label to member rows, and both feed a new ReferralListAdapter. The list is made
 * visible only after the whole response has parsed; a network error only hides the progress bar.
 */
package app.pelnetia.earn;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.helper.ReferralListAdapter;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ReferralFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ReferralFragment extends Fragment {
    /**
     * Set in onCreate from the arguments and sent in the query string of the team request.
     */
    private String loginKey;
    private ProgressBar progressBar;
    ExpandableListView teamList;
    ReferralListAdapter teamAdapter;
    /**
     * Rebuilt on each response: groups in level order, and member rows keyed by each level's
     * label.
     */
    List<ReferralListAdapter.ReferralGroup> levels;
    HashMap<String, List<ReferralListAdapter.ReferralChild>> levelMembers;


    public static ReferralFragment newInstance(String loginKey) {
        ReferralFragment fragment = new ReferralFragment();
        Bundle args = new Bundle();
        args.putString("loginKey", loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs progressBar and teamList, so it runs from onCreateView after both are found.
     */
    private void loadTeam() {
        showLoading(true);
        // loginKey is appended to the URL; the POST itself sends no body parameters.
        StringRequest req = new StringRequest(Request.Method.POST, "https://rewards.example/ajax/team.php?__nonce=YOUR_NONCE&loginKey=" + loginKey, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Hidden before parsing, so the progress bar goes away whether or not parsing
                // succeeds.
                showLoading(false);

                try {
                    JSONObject res = new JSONObject(response);
                    JSONObject teamMembers = res.getJSONObject("data");


                    levels = new ArrayList<>();
                    levelMembers = new HashMap<>();

                    // Levels are read from the keys "1" up to totalLevels inside data. With
                    // totalLevels 3, the keys "1", "2" and "3" must all exist; a value of 0 gives
                    // an empty list.
                    int lvlCount = res.getInt("totalLevels");

                    for(int i=1; i <= lvlCount; i++) {
                        JSONObject levelObj = teamMembers.getJSONObject(i + "");
                        // The group header shows the level's label and its count, and count is
                        // kept as a string.
                        levels.add(new ReferralListAdapter.ReferralGroup(levelObj.getString("label"), levelObj.getString("count")));

                        JSONArray members = levelObj.getJSONArray("data");
                        ArrayList<ReferralListAdapter.ReferralChild> children = new ArrayList<>();

                        for(int j=0; j < members.length(); j++) {
                            JSONObject child = members.getJSONObject(j);

                            String label = child.getString("label");
                            String value = child.getString("value");

                            children.add(new ReferralListAdapter.ReferralChild(label, value));
                        }

                        // Keyed by label, so when two levels share a label the later level's
                        // members replace the earlier ones in the map.
                        levelMembers.put(levelObj.getString("label"), children);
                    }

                    // Reached only when every level parsed; any exception above skips these lines,
                    // so the list is never shown with partial data.
                    teamAdapter = new ReferralListAdapter(getContext(), levels, levelMembers);
                    teamList.setVisibility(View.VISIBLE);
                    teamList.setAdapter(teamAdapter);

                } catch (Exception err) {}

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Crashlytics.logException(error);
                showLoading(false);
            }
        });

        RequestManager.getInstance(getContext()).addToRequestQueue(req);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_referral, container, false);

        progressBar = v.findViewById(R.id.progressBar);
        teamList = v.findViewById(R.id.lvExp);

        // Sends a fresh request each time the view is created.
        loadTeam();

        return v;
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
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();

    }

    void showLoading(Boolean showProgress) {
        if(showProgress) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

}

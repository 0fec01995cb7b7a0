/*
 * Fetches a user's referral list and shows it with a count. onCreate reads the column count, login
 * key and list type that newInstance stores. onCreateView picks a linear or grid layout, shows the
 * progress bar and sends the request. The response hides the progress bar before parseReferrals
 * builds ReferralUser rows, sets the total and attaches a new ReferralAdapter. Request errors and
 * malformed JSON go to Crashlytics. The type "sponsor" selects a different URL; any other value
 * keeps the default.
 */
package app.pelnetia.earn.referral;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.inc.RequestManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferralListFragment extends Fragment {
    RecyclerView recyclerView;
    ProgressBar progressBar;
    private String loginKey;
    private String userType;
    /**
     * Starts at 1, but onCreate overwrites it with getInt, which gives 0 when the key is missing.
     * Both 0 and 1 take the linear layout.
     */
    private int columnCount;
    private TextView totalView;

    {
        columnCount = 1;
    }

    /**
     * userType must not be null, because a switch on a null String throws NullPointerException.
     * The login key is sent in the query string, not in the body.
     */
    private void fetchReferrals() {
        String url = "https://api.example/ajax/referrals_new.php?__nonce=YOUR_NONCE&loginKey=" + loginKey;
        switch (userType) {
            case "sponsor":
                url = "https://api.example/ajax/sponsor.php?__nonce=YOUR_NONCE&loginKey=" + loginKey;
                break;
        }
        // The map stays empty, so the POST body carries no fields.
        final HashMap<String, String> params = new HashMap<>();
        StringRequest request = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The progress bar is hidden before parsing starts, so the list area shows
                        // even when parsing fails or returns no rows.
                        setLoading(false);
                        parseReferrals(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error is logged and the spinner is cleared, so no adapter is set and
                        // the list stays empty.
                        Crashlytics.logException(error);
                        setLoading(false);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };


        RequestManager.getInstance(getContext()).addToRequestQueue(request);
    }

    public ReferralListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // These keys must match the ones newInstance writes, or the fields stay at their
            // defaults: columnCount 0, and null login key and type.
            columnCount = getArguments().getInt("column-count");
            loginKey = getArguments().getString("loginKey");
            userType = getArguments().getString("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_directteam_list, container, false);
        Context context = view.getContext();
        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.list);
        // For example, a count of 2 gives a two-column grid, while 1 or less gives a vertical
        // list.
        if (columnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        }

        totalView = view.findViewById(R.id.total);


        // Loading is shown before the request is queued, so the response callback's
        // setLoading(false) always comes after it.
        setLoading(true);
        fetchReferrals();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public static ReferralListFragment newInstance(String loginKey, String type, int columnCount) {
        ReferralListFragment fragment = new ReferralListFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        args.putString("loginKey", loginKey);
        args.putString("type", type);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Only status 200 changes the UI. Each element needs display_name, username, phone, whatsapp
     * and username_clean. If any element lacks a key, the exception is logged and no adapter is
     * set, so even the rows parsed before it are not shown.
     */
    private void parseReferrals(String json) {


        List<ReferralAdapter.ReferralUser> users = new ArrayList<>();

        try {
            JSONObject response = new JSONObject(json);
            int statusCode = response.getInt("status");
            if (statusCode == 200) {
                JSONArray array = response.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject arrayElement = array.getJSONObject(i);

                    String displayName = arrayElement.getString("display_name");
                    String username = arrayElement.getString("username");
                    String phone = arrayElement.getString("phone");
                    String whatsapp = arrayElement.getString("whatsapp");
                    String cleanName = arrayElement.getString("username_clean");


                    ReferralAdapter.ReferralUser user = new ReferralAdapter.ReferralUser(displayName, username, phone, whatsapp);
                    user.setCleanUsername(cleanName);
                    users.add(user);

                }
                // The total is the number of parsed rows, for example "12" for twelve elements.
                totalView.setText("" + users.size());
                // A new adapter is attached on every successful response, replacing the previous
                // list as a whole.
                recyclerView.setAdapter(new ReferralAdapter(getContext(), users));
            }

        } catch (JSONException e) {
            Crashlytics.logException(e);
        }


    }

    /**
     * Returns early when the host activity is finishing, so late responses do not touch views that
     * are going away. Each view's visibility is set before its fade and set again when the fade
     * ends. Any exception is printed rather than thrown.
     */
    private void setLoading(final boolean loading) {
        try {
            if (AppUtils.isActivityFinishing(getContext())) {
                return;
            }
            // The animated branch runs on API 13 and above. Older devices just swap visibility
            // without fading.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                final int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
                recyclerView.animate().setDuration(shortAnimTime).alpha(loading ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
                    }
                });
                progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
                progressBar.animate().setDuration(shortAnimTime).alpha(loading ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
                recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }
}

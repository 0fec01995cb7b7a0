/*
 * Lists offers fetched for one placement and, on the main dashboard, also hosts a tournament list,
 * the active zone and a scrolling tournament line. newInstance stores the login key, and setPlace
 * and setOfferId write into the same arguments bundle, so they must run after newInstance and
 * before onCreate reads it. onViewCreated starts loadOffers, which posts device data and the names
 * of installed non-system packages, then refills the offers list that OfferAdapter shows. place
 * chooses the heading, the notification location, and whether child fragments and the tournament
 * line load.
 */
package app.pelnetia.earn.bonus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.OfferActivity;
import app.pelnetia.earn.R;
import app.pelnetia.earn.gamezone.TournamentListFragment;
import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.database.ActivityLogDatabase;
import app.pelnetia.earn.inc.helper.OfferAdapter;
import app.pelnetia.earn.inc.layout.notification;
import app.pelnetia.earn.inc.model.offerInfo;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment {

    View rootView;
    private String loginKey;
    private RecyclerView offerList;
    /**
     * The same list instance is handed to OfferAdapter in onCreate; loadOffers clears and refills
     * it in place, so the adapter sees the changes.
     */
    private List<offerInfo> offers;
    private OfferAdapter offerAdapter;
    private TextView headingText;
    private TextView taskCompletedText;
    private TextView tournamentText;
    private ProgressBar progressBar;
    notification notificationView;
    private LinearLayout tournamentTextContainer;
    /**
     * Defaults to "dashboard"; "tournament", "quizIntro" and "activeZone" change the heading.
     */
    private String place = "dashboard";
    /**
     * Optional; sent to the server only when non-empty.
     */
    private String offerId;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            loginKey = getArguments().getString("loginKey");
            // A fragment recreated from saved state gets its arguments back, and with them these.
            place = getArguments().getString("place", place);
            offerId = getArguments().getString("offerId");
        }
        offers = new ArrayList<>();
        offerAdapter = new OfferAdapter(getContext(), offers);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_pager_premiumoffers, container, false);
        headingText = rootView.findViewById(R.id.todayTaskHeading);
        offerList = rootView.findViewById(R.id.offerView);
        // The list's size changes as offers arrive, so its size is not fixed.
        offerList.setHasFixedSize(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        offerList.setLayoutManager(linearLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                rootView.getContext(),
                LinearLayoutManager.VERTICAL
        );
        offerList.addItemDecoration(dividerItemDecoration);

        offerList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rows take their own taps in OfferAdapter; a tap on the list outside them names no offer.
                View row = offerList.findContainingItemView(view);
                if (row == null) {
                    return;
                }
                int index = offerList.getChildAdapterPosition(row);
                offerInfo offer = offers.get(index);
                Intent intent = new Intent(getContext(), OfferActivity.class);
                intent.putExtra("offer", offer);
                startActivity(intent);
            }
        });

        tournamentText = rootView.findViewById(R.id.tournamentText);
        taskCompletedText = rootView.findViewById(R.id.taskCompletedText);
        progressBar = rootView.findViewById(R.id.progressBar);
        notificationView = rootView.findViewById(R.id.notification);
        tournamentTextContainer = rootView.findViewById(R.id.tournamentTextContainer);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (rootView != null) {
            ((ViewGroup) rootView).removeAllViews();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // this will load offers
        loadOffers();
        // load tournaments and active zone
        if ("dashboard".equals(place)) {
            // Added only on a fresh start: after a state restore the child fragments come back
            // through the child fragment manager.
            if (savedInstanceState == null) {
                // replace keeps a single tournament list in the container.
                showChildFragment(R.id.tournaments, TournamentListFragment.newInstance(loginKey));
                // The active zone is added only when nothing is logged for today;
                // ActiveZoneFragment logs an entry on its first view, so later dashboards that day
                // skip it.
                if (new ActivityLogDatabase(getContext()).countToday() == 0) {
                    showChildFragment(R.id.activeZone, ActiveZoneFragment.newInstance(loginKey));
                }
            }
            // Runs on every view creation in the dashboard, including after a state restore.
            loadTournamentMarquee();
        } else {
            // Other placements hide the tournament line and add no child fragments.
            tournamentTextContainer.setVisibility(View.GONE);
        }
    }

    public static DashboardFragment newInstance(String loginKey) {
        DashboardFragment fragment = new DashboardFragment();
        // Supply loginKey input as an argument.
        Bundle args = new Bundle();
        args.putString("loginKey", loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    public void setPlace(String place) {
        this.place = place;
        // Writing into the arguments keeps the value across recreation; it needs the bundle that
        // newInstance sets.
        getArguments().putString("place", place);
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
        getArguments().putString("offerId", offerId);
    }

    private void loadOffers() {
        final Map<String, String> params = new HashMap<>();
        params.put("device", "android");
        params.put("version", getString(R.string.version));
        params.put("place", place);
        // The notification view takes the same placement as the offer request before it loads.
        notificationView.setLocation(place);
        notificationView.loadNotification();
        if (!TextUtils.isEmpty(offerId)){
            params.put("offerId", offerId);
        }

        // "dashboard" and any unlisted place keep the heading from the layout.
        switch (place){
            case "tournament":
                headingText.setText("Tournament Task");
                break;
            case "quizIntro":
                headingText.setText(getContext().getString(R.string.heading_earn_free_coins));
                break;
            case "activeZone":
                headingText.setText("Active Zone Tasks");
                // setTextSize with one argument is in scaled pixels.
                headingText.setTextSize(20);
                break;
        }

        String url = "https://api.example/ajax/offer.php?__nonce=YOUR_NONCE_HERE&loginKey=" + loginKey;
        ArrayList<String> packages = AppUtils.getNonSystemPackages(getContext());

        // Each non-system package is sent as its own indexed field, package[0], package[1] and so
        // on. These go in the body of the POST request.
        for (int i = 0; i < packages.size(); i++) {
            // Two packages give the fields package[0] and package[1].
            params.put("package[" + i + "]", packages.get(i));
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The spinner is hidden on success, on a bad status and on a network error
                        // alike.
                        toggleProgress(false);
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            // A status other than 200 leaves the previous offers in place.
                            if (responseObj.getInt("status") == 200) {
                                // This local name hides the field, so the field is reached as
                                // DashboardFragment.this.offers.
                                JSONArray offers = responseObj.getJSONObject("data").getJSONArray("offer");
                                DashboardFragment.this.offers.clear();
                                for (int i = 0; i < offers.length(); i++) {
                                    JSONObject offerObj = offers.getJSONObject(i);
                                    offerInfo offer = new offerInfo();
                                    offer.setTitle(offerObj.getString("title"));
                                    offer.setDescription(offerObj.getString("description"));
                                    offer.setRule(offerObj.getString("rule"));
                                    offer.setOfferId(offerObj.getString("offerId"));
                                    offer.setPayout(offerObj.getString("payout"));
                                    offer.setThumbnail(offerObj.getString("thumbnail"));
                                    offer.setButtonText(offerObj.getString("buttonText"));
                                    offer.setOfferUrl(offerObj.getString("url"));
                                    offer.setHelpButton(offerObj.getString("helpButtonText"));
                                    offer.setHelpText(offerObj.getString("helpText"));
                                    offer.setHelpUrl(offerObj.getString("helpUrl"));
                                    // All thirteen fields must be present; a missing one throws
                                    // JSONException, which ends the parsing.
                                    offer.setShowHelpButton(offerObj.getBoolean("showHelpButton"));
                                    offer.setIntro(offerObj.getString("intro"));
                                    DashboardFragment.this.offers.add(offer);
                                }
                                // showOffers swaps in the "task completed" text when the list came
                                // back empty.
                                showOffers();
                                offerAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        toggleProgress(false);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends this map as the form body of the POST.
                return params;
            }
        };
        RequestManager.getInstance(getContext()).addToRequestQueue(stringRequest);
    }

    private void loadTournamentMarquee() {
        // A POST with no form fields; the reply's data string becomes the scrolling text.
        String url = "https://api.example/ajax/get.php?action=tournamentMarquee&__nonce=YOUR_NONCE_HERE";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject responseObj = new JSONObject(response);
                tournamentText.setText(responseObj.getString("data"));
                // A TextView set to marquee ellipsizing only scrolls while it is selected.
                tournamentText.setSelected(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
        });
        RequestManager.getInstance(getContext()).addToRequestQueue(stringRequest);
    }

    private void showOffers() {
        // An empty list hides the RecyclerView and shows the completed text instead.
        if (offers.size() > 0) {
            offerList.setVisibility(View.VISIBLE);
            taskCompletedText.setVisibility(View.GONE);
        } else {
            offerList.setVisibility(View.GONE);
            taskCompletedText.setVisibility(View.VISIBLE);
        }
        offerList.setAdapter(offerAdapter);
    }

    void showChildFragment(int resourceId, Fragment fragment) {
        // Uses the child fragment manager, so the added fragments are restored with this one;
        // commit runs later, not at once.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(resourceId, fragment);
        fragmentTransaction.commit();
    }

    private void toggleProgress(Boolean shown) {
        // Only hides the spinner; passing true leaves it unchanged.
        if (!shown) {
            progressBar.setVisibility(View.GONE);
        }
    }
}

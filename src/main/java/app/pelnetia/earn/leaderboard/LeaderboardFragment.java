/*
 * Shows a quiz leaderboard, with the first three entries as podium views and the rest in a
 * scrolling list. newInstance packs the arguments, and onCreate reads them back. onCreateView sets
 * up the list and starts loadLeaderboard, whose POST reply refills the shared users list and then
 * calls showTopUsers. showTopUsers takes up to three entries off the front of users, so the
 * adapter gets only the entries that remain. Tapping a user, on the podium or in the list, opens
 * EditProfile with that user's username.
 */
package app.pelnetia.earn.leaderboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.EditProfile;
import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.helper.LeaderboardAdapter;
import app.pelnetia.earn.inc.layout.LeaderboardTopUserView;
import app.pelnetia.earn.inc.model.LeaderboardUser;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardFragment extends Fragment {
    public interface OnFragmentInteractionListener {
    }
    /**
     * Callback handed to LeaderboardAdapter and implemented by userClickListener.
     */
    public interface OnUserClickListener {
        void onUserClick(LeaderboardUser user);
    }
    LinearLayout topUsersContainer;
    RecyclerView recyclerView;
    private int quizId;
    private int participateId;
    private String loginKey,quizType;
    /**
     * Created in onCreate and filled by the loadLeaderboard reply, then trimmed by showTopUsers.
     * The same list object goes to the adapter, so after display it holds only the entries below
     * the podium.
     */
    private ArrayList<LeaderboardUser> users;

    public LeaderboardFragment() {
        // Required empty public constructor
    }


    /**
     * Stores the type under the "type" key, which onCreate reads into quizType.
     */
    public static LeaderboardFragment newInstance(String loginKey, String type,int quizId ,int participateId) {
        LeaderboardFragment fragment = new LeaderboardFragment();
        Bundle args = new Bundle();
        args.putString("loginKey", loginKey);
        args.putInt("quizId", quizId);
        args.putString("type", type);
        args.putInt("participateId", participateId);


        fragment.setArguments(args);
        return fragment;
    }

    /**
     * quizId, type and participateId go as POST form fields through getParams, and loginKey goes
     * in the query string. Only a JSON reply with status 200 replaces the list. Any other status,
     * a JSONException or a network error leaves the current list and views unchanged.
     */
    void loadLeaderboard() {
        Gson gson = new Gson();
        String url = "https://service.example/ajax/quiz.php?__nonce=YOUR_NONCE&action=leaderboard&loginKey=" + loginKey;
        Map<String,String> params = new HashMap<>();
        params.put("quizId",String.valueOf(quizId));
        params.put("type", quizType);
        params.put("participateId", String.valueOf(participateId));

        StringRequest stringPostRequest=new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("status") == 200) {
                        JSONArray dataArray = jsonObject.getJSONArray("data");
                        // Cleared only after status 200 is confirmed, so a failed reply keeps the
                        // earlier data. Gson maps each "data" element onto LeaderboardUser by
                        // field name.
                        users.clear();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject userJson = dataArray.getJSONObject(i);

                            LeaderboardUser user = gson.fromJson(userJson.toString(),LeaderboardUser.class);
                            users.add(user);
                        }
                        // showTopUsers consumes the front of users, so it runs only after the list
                        // is fully refilled.
                        showTopUsers();
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }){
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        RequestManager.getInstance(getContext()).addToRequestQueue(stringPostRequest);
    }

    /**
     * Same action as the podium click handler: opens EditProfile for the tapped user's username.
     */
    private OnUserClickListener userClickListener=new OnUserClickListener() {
        @Override
        public void onUserClick(LeaderboardUser user) {
            Intent intent=new Intent(getContext(), EditProfile.class);
            intent.putExtra("username",user.getUsername());
            startActivity(intent);
        }
    };

    /**
     * Returns early when detached, since the colors and the dp conversion need a Context.
     */
    void showTopUsers(){
        if(getContext()==null){
            return;
        }
        topUsersContainer.removeAllViews();
        // Base unit of 10dp. Slot heights are multiples of it: 180dp for slots 0 and 2, 220dp for
        // slot 1.
        final int margin=(int)AppUtils.dpToPx(10f,getContext());
        LeaderboardUser user;
        // the list shrinks inside the loop, so the number of top users is fixed first
        final int topCount=Math.min(3,users.size());
        // Each slot reads users.get(0) and then removes it, so slots 0, 1 and 2 get the first,
        // second and third entries. With two users only two slots are built. With none the loop is
        // skipped and the adapter gets an empty list.
        for(int i=0;i<topCount;i++){
            user=new LeaderboardUser();
            user=users.get(0);
            int height=margin,color;
            color=getContext().getResources().getColor(R.color.colorHeart);
            // Slot 1 is the tallest (22 units) and uses colorCoin. Slots 0 and 2 are 18 units,
            // with colorHeart and colorSuccessLight.
            switch (i){
                case 0:
                    height=margin*18;
                    break;
                case 1:
                    height=margin*22;
                    color=getContext().getResources().getColor(R.color.colorCoin);
                    break;
                case 2:
                    height=margin*18;
                    color=getContext().getResources().getColor(R.color.colorSuccessLight);
                default:
                    break;
            }

            LeaderboardTopUserView userView=new LeaderboardTopUserView(getContext());
            // Zero width with weight 1 splits the container evenly among the slots that were
            // built.
            userView.setLayoutParams(new LinearLayout.LayoutParams(0,height,1f));
            topUsersContainer.addView(userView);

            userView.setBackgroundColor_rank(color);
            userView.setBorderColor_avatar(color);

            userView.setAvatar_url(user.getAvatar());
            userView.setName(user.getName());
            userView.setRank(user.getPosition());
            userView.setUsername(user.getUsername());
            userView.setPoint(user.getPoint());
            // Copied into a final local for the lambda, because user is reassigned on each pass.
            final String username=user.getUsername();
            userView.setOnClickListener(v -> {
                Intent intent=new Intent(getContext(), EditProfile.class);
                intent.putExtra("username",username);
                startActivity(intent);
            });
            users.remove(0);
        }
        // A new adapter is built on each call, over the trimmed list.
        LeaderboardAdapter adapter=new LeaderboardAdapter(users, userClickListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Throws unless the host Context implements OnFragmentInteractionListener. The cast result is
     * not kept.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LeaderboardFragment.OnFragmentInteractionListener) {
            LeaderboardFragment.OnFragmentInteractionListener listener = (LeaderboardFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            loginKey = getArguments().getString("loginKey");
            quizType= getArguments().getString("type");
            quizId= getArguments().getInt("quizId");
            participateId= getArguments().getInt("participateId");
        }
        // Created whether or not there are arguments. Without them, quizId and participateId stay
        // 0 and loginKey and quizType stay null.
        users = new ArrayList<>();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_quiz_leaderboard, container, false);
        topUsersContainer=view.findViewById(R.id.topUsersContainer);
            recyclerView = view.findViewById(R.id.list);
            recyclerView.setHasFixedSize(false);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);

            recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration( dividerItemDecoration);

            // Runs on every view creation, so recreating the view fetches again. The reply writes
            // into the views bound above.
            loadLeaderboard();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}

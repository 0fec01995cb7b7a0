package app.pelnetia.earn.gamezone;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.GameWebView;
import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.model.Game;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game zone's games page: the server's games, each with its thumbnail and title. A tap opens
 * the game in GameWebView; an upcoming game is listed but does not open.
 */
public class GameListFragment extends Fragment {

    private String loginKey;
    private final ArrayList<Game> games = new ArrayList<>();
    private GameAdapter adapter;

    public static GameListFragment newInstance(String loginKey) {
        GameListFragment fragment = new GameListFragment();
        Bundle args = new Bundle();
        args.putString("loginKey", loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            loginKey = getArguments().getString("loginKey");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.fragment_game_list, container, false);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new GameAdapter();
        list.setAdapter(adapter);
        loadGames();
        return list;
    }

    private void loadGames() {
        String url = "https://api.example/ajax/game.php?action=get&__nonce=NONCE_PLACEHOLDER&loginKey=" + loginKey;
        StringRequest request = new StringRequest(Request.Method.POST, url,
                (response) -> {
                    try {
                        JSONObject data = new JSONObject(response);
                        if (data.getInt("status") == 200) {
                            JSONArray rowsData = data.getJSONArray("data");
                            Gson gson = new GsonBuilder().create();
                            games.clear();
                            for (int i = 0; i < rowsData.length(); i++) {
                                games.add(gson.fromJson(rowsData.getJSONObject(i).toString(), Game.class));
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                (error) -> error.printStackTrace());
        RequestManager.getInstance(getContext()).addToRequestQueue(request);
    }

    void openGame(Game game) {
        if (Game.TYPE_UPCOMING.equals(game.getType())) {
            return;
        }
        Intent intent = new Intent(getContext(), GameWebView.class);
        intent.putExtra("game", game);
        startActivity(intent);
    }

    class GameAdapter extends RecyclerView.Adapter<GameAdapter.GameViewHolder> {

        @Override
        public GameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GameViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.game_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(GameViewHolder holder, int position) {
            Game game = games.get(position);
            holder.itemView.setOnClickListener(view -> openGame(game));
            holder.title.setText(game.getTitle());
            RequestManager.getInstance(holder.itemView.getContext()).getImageLoader()
                    .get(game.getThumbnail(), new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            holder.thumbnail.setImageBitmap(response.getBitmap());
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
        }

        @Override
        public int getItemCount() {
            return games.size();
        }

        class GameViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            TextView title;

            GameViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.thumbnail);
                title = view.findViewById(R.id.title);
            }
        }
    }
}

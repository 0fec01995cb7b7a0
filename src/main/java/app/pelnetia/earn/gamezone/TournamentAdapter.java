package app.pelnetia.earn.gamezone;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.model.Tournament;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

public class TournamentAdapter extends RecyclerView.Adapter<TournamentAdapter.TournamentViewHolder> {

    private ArrayList<Tournament> tournaments;
    private TournamentListFragment.OnTournamentClickListener listener;

    public TournamentAdapter(ArrayList<Tournament> tournaments, TournamentListFragment.OnTournamentClickListener listener) {
        this.tournaments = tournaments;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(TournamentViewHolder holder, int position) {
        holder.tournament = tournaments.get(position);
        holder.bind();
    }

    @Override
    public TournamentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tournament_list_item, parent, false);
        return new TournamentViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return tournaments.size();
    }

    class TournamentViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView title;
        TextView startText;
        TextView cost;

        Tournament tournament;

        public TournamentViewHolder(View view) {
            super(view);

            thumbnail = itemView.findViewById(R.id.thumbnail);
            title = itemView.findViewById(R.id.title);
            startText = itemView.findViewById(R.id.startText);
            cost = itemView.findViewById(R.id.cost);
        }

        public void bind() {
            itemView.setOnClickListener(view -> listener.onTournamentClick(tournament));

            RequestManager.getInstance(itemView.getContext()).getImageLoader()
                    .get(tournament.getThumbnail(), new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            thumbnail.setImageBitmap(response.getBitmap());
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });

            title.setText(AppUtils.formatHtml(tournament.getTitle()));
            startText.setText(tournament.getStartText());
            cost.setText(tournament.getCost());
        }
    }
}

/*
 * Lists leaderboard users with rank, name, username, avatar and a point total that counts up,
 * fading each row in as it is bound. A shared firstLoad flag decides the fade timing. Rows bound
 * before the list is ever scrolled get delays that grow with their position, so the first screen
 * appears top to bottom. Rows bound after any scroll all use the same short delay. Taps pass the
 * row's user to the fragment's OnUserClickListener.
 */
package app.pelnetia.earn.inc.helper;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.model.LeaderboardUser;
import app.pelnetia.earn.leaderboard.LeaderboardFragment;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.text.NumberFormat;
import java.util.ArrayList;

public class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.LeaderboardViewHolder> {

    ArrayList<LeaderboardUser> users;

    LeaderboardFragment.OnUserClickListener listener;

    /**
     * Fade length in milliseconds, and also the base for the start delays.
     */
    private long animationDuration = 500;

    private boolean firstLoad = true;

    public LeaderboardAdapter(ArrayList<LeaderboardUser> users, LeaderboardFragment.OnUserClickListener listener) {
        this.users = users;
        this.listener = listener;
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any scroll state change, including the start of a drag, ends the staggered
                // first-load mode for good.
                firstLoad = false;
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public LeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.quiz_leaderboard_user, parent, false);
        return new LeaderboardViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onBindViewHolder(LeaderboardViewHolder holder, int position) {
        holder.user = users.get(position);
        holder.itemView.setOnClickListener(v -> listener.onUserClick(holder.user));
        holder.bind();

        // Runs on every bind, so recycled rows fade in again each time they are bound.
        animateItem(holder.itemView, position);
    }

    private void animateItem(View view, int position) {
        // Staggered fade-in on the first load; once the list was scrolled every item uses a short fixed delay
        if (!firstLoad) {
            position = -1;
        }

        boolean afterScroll = position == -1;
        position += 1;

        view.setAlpha(0.f);

        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0.f, 0.5f, 1.0f);
        // A zero-length alpha animator sets alpha to 0 at once, so the row stays hidden during the
        // start delay.
        ObjectAnimator.ofFloat(view, "alpha", 0.f).setDuration(0).start();
        // On first load, position 2 becomes 3 and waits 3*500/3 = 500 ms, while position 0 waits
        // 166 ms. After a scroll, every row waits 500/2 = 250 ms.
        animator.setStartDelay(afterScroll ? animationDuration / 2 : (position * animationDuration) / 3);
        animator.setDuration(animationDuration);

        animatorSet.play(animator);
        animator.start();
    }

    class LeaderboardViewHolder extends RecyclerView.ViewHolder {


        TextView position;
        TextView name;
        TextView username;
        TextView point;
        ImageView thumbnail;

        LeaderboardUser user;

        View itemView;

        public LeaderboardViewHolder(View view) {
            super(view);

            itemView = view;
            position = itemView.findViewById(R.id.position);
            name = itemView.findViewById(R.id.name);
            username = itemView.findViewById(R.id.username);
            point = itemView.findViewById(R.id.point);
            thumbnail = itemView.findViewById(R.id.thumbnail);
        }

        public void bind() {
            position.setText(String.valueOf(user.getPosition()));
            name.setText(user.getName());
            username.setText(user.getUsername());

            // Resets to the placeholder first, since a recycled holder would otherwise show the
            // previous user's avatar until the new one loads. An empty avatar URL keeps the
            // placeholder.
            thumbnail.setImageResource(R.drawable.bg);
            if (!TextUtils.isEmpty(user.getAvatar())) {
                RequestManager.getInstance(thumbnail.getContext()).getImageLoader()
                        .get(user.getAvatar(), new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                thumbnail.setImageBitmap(response.getBitmap());
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        });
            }

            // Counts the points up from 0 over 300 ms, formatting each step with the default
            // locale's number format. For example, 12345 shows as 12,345 in an English locale.
            ValueAnimator animator = ValueAnimator.ofInt(0, user.getPoint());
            animator.addUpdateListener(valueAnimator -> {
                point.setText(NumberFormat.getInstance().format(valueAnimator.getAnimatedValue()));
            });
            animator.setDuration(300);
            animator.start();
        }
    }
}

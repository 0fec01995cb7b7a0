/*
 * Displays one top-ranked leaderboard entry with name, username, a first-letter placeholder,
 * avatar, rank and points. The constructor inflates the layout, and initViews replays the stored
 * fields through the public setters, each of which both stores its value and updates a child view.
 * The avatar comes either from a drawable or from a URL fetched with Volley, and either path hides
 * the letter placeholder. Rank and points count up from zero in a 300 ms animation.
 */
package app.pelnetia.earn.inc.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.RequestManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import io.github.florent37.shapeofview.shapes.CircleView;

import java.text.NumberFormat;

public class LeaderboardTopUserView extends RelativeLayout {
    TextView nameView, usernameView, firstLetterView, rankView;
    private TextView pointView;
    ImageView avatarView;
    CircleView avatarContainer;
    Drawable avatar;
    String name, avatarUrl;
    /**
     * These stay at 0 until their setters run, so the first pass in initViews shows rank 0, point
     * 0 and colour 0.
     */
    int rank, point, rankBackgroundColor, avatarBorderColor;
    Context context;

    public LeaderboardTopUserView(Context context) {
        super(context);
        this.context = context;

        initViews();
    }

    public void setAvatar(Drawable avatar) {
        this.avatar = avatar;

        if (this.avatar != null) {
            // A null drawable leaves both the current image and the first-letter view unchanged.
            avatarView.setImageDrawable(this.avatar);
            firstLetterView.setVisibility(GONE);
        }
    }

    public void setAvatar_url(String url) {
        this.avatarUrl = url;

        if (!TextUtils.isEmpty(this.avatarUrl)) {
            RequestManager.getInstance(getContext()).getImageLoader().get(this.avatarUrl,
                    new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // Volley can report a cache miss at once with a null bitmap, so
                            // returning here keeps the letter placeholder until a later call
                            // delivers the real image. Errors also leave the placeholder showing.
                            if (response.getBitmap() == null) return;
                            avatarView.setImageBitmap(response.getBitmap());

                            avatarView.setVisibility(VISIBLE);
                            firstLetterView.setVisibility(GONE);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {}
                    });
        }
    }

    public void setBackgroundColor_rank(int color) {
        rankBackgroundColor = color;
        rankView.setBackgroundColor(rankBackgroundColor);
    }

    public void setBorderColor_avatar(int color) {
        this.avatarBorderColor = color;
        avatarContainer.setBorderColor(avatarBorderColor);
    }

    public void setName(String name) {
        this.name = name;

        if (!TextUtils.isEmpty(this.name)) {
            nameView.setText(this.name);
            // The first character of the name is the placeholder letter, so a name starting with Q
            // shows "Q" until an avatar replaces it.
            firstLetterView.setText(this.name.substring(0, 1));
        }
    }

    public void setPoint(int point) {
        this.point = point;

        // Plain digits are shown first, and the animator then rewrites them with locale grouping.
        // For example, 2500 counts 0 to 2500 and ends as "2,500" in an English locale.
        pointView.setText(String.valueOf(this.point));

        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, point);
        valueAnimator.addUpdateListener(
                animation -> pointView.setText(NumberFormat.getInstance().format((int) animation.getAnimatedValue())));
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }

    public void setRank(int rank) {
        this.rank = rank;

        rankView.setText(String.valueOf(this.rank));

        // Uses the same count-up as setPoint, so rank 12 animates from 0 to 12 over 300 ms.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, rank);
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(animation ->
                rankView.setText(NumberFormat.getInstance().format((int) animation.getAnimatedValue())));
        valueAnimator.start();
    }

    public void setUsername(String username) {
        usernameView.setText(username);
    }

    void initViews() {
        // The layout must be inflated into this view before the lookups. At construction the
        // replayed fields are still defaults: a null avatar, URL and name do nothing, and rank and
        // point animate from 0 to 0.
        LeaderboardTopUserView.inflate(context, R.layout.leaderboard_top_user, this);
        avatarView = findViewById(R.id.thumbnail);
        firstLetterView = findViewById(R.id.firstLetter);
        nameView = findViewById(R.id.name);
        usernameView = findViewById(R.id.username);
        rankView = findViewById(R.id.rankText);
        avatarContainer = findViewById(R.id.thumbnail_container);
        pointView = findViewById(R.id.point);

        setBackgroundColor_rank(rankBackgroundColor);
        setBorderColor_avatar(avatarBorderColor);
        setAvatar(avatar);
        setAvatar_url(avatarUrl);
        setName(name);
        setRank(rank);
        setPoint(point);
    }
}

/*
 * Lists videos fetched from a server endpoint for the login key passed as an argument, and opens a
 * tapped one in the standalone YouTube player. onCreate reads the key and creates the videos list.
 * onCreateView attaches a VideoAdapter over that same list, then loadVideos shows a shimmer
 * placeholder and issues a GET. On status 200 it refills the list, hides the shimmer and refreshes
 * the adapter. Each row loads its thumbnail through RequestManager's image loader.
 */
package app.pelnetia.earn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.inc.RequestManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoAcademyFragment extends Fragment {
    /**
     * Read from the arguments in onCreate and appended to the video list URL.
     */
    private String loginKey;

    /**
     * Puts the key into the arguments so onCreate can read it, including when the fragment is
     * recreated.
     */
    public static VideoAcademyFragment newInstance(String loginKey) {
        VideoAcademyFragment fragment = new VideoAcademyFragment();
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

        // Created once per fragment; the adapter and loadVideos share this same list instance.
        videos = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_video_academy, container, false);

        recyclerView = rootView.findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // vertical orientation
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        shimmerLayout = rootView.findViewById(R.id.parentShimmerLayout);
        // The adapter keeps a reference to videos, so changes made by loadVideos show after a
        // notify.
        adapter = new VideoAdapter(videos);
        recyclerView.setAdapter(adapter);


        // Runs each time the view is created, so returning to the fragment fetches the list again.
        loadVideos();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Returns true only when at least one installed activity can handle the intent.
     */
    private boolean isIntentResolvable(Intent intent) {
        List<ResolveInfo> resolveInfo = getContext().getPackageManager()
                .queryIntentActivities(intent, 0);
        return resolveInfo != null && ! resolveInfo.isEmpty();
    }

    /**
     * Holds one row's data as filled from the server JSON in loadVideos.
     */
    public class Video {
        String thumbnail;
        String videoId;
        String title;

        public String getThumbnail() {
            return thumbnail;
        }

        public String getTitle() {
            return title;
        }

        public String getVideoId() {
            return videoId;
        }

        public void setVideoId(String videoId) {
            this.videoId = videoId;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        // The URL is not kept; videos are opened by their id.
        public void setUrl(String url) {
        }
    }


    public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

        ArrayList<Video> videos;

        public VideoAdapter(ArrayList<Video> videos) {
            this.videos = videos;
        }

        @Override
        public void onBindViewHolder(VideoViewHolder holder, int position) {
            // The holder keeps the bound Video so the click handler opens the video currently
            // shown in that row.
            holder.video = videos.get(position);
            holder.bindVideo();
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }

        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_video, parent, false);
            return new VideoViewHolder(view);
        }

        public class VideoViewHolder extends RecyclerView.ViewHolder {

            TextView titleView;
            ImageView thumbnailView;
            Video video;

            public VideoViewHolder(View v) {
                super(v);

                titleView = v.findViewById(R.id.title);
                thumbnailView = v.findViewById(R.id.thumbnail);


                // openVideo reads the holder's video, which onBindViewHolder updates each time the
                // row is reused.
                v.setOnClickListener(view -> openVideo());
            }


            void bindVideo() {
                titleView.setText(video.getTitle());

                // Volley's ImageLoader first calls onResponse with a null bitmap when the image is
                // not cached, which blanks a recycled row; it calls again with the loaded bitmap.
                RequestManager
                        .getInstance(thumbnailView.getContext())
                        .getImageLoader().get(video.getThumbnail(), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        thumbnailView.setImageBitmap(response.getBitmap());
                    }

                    // Failed downloads leave the thumbnail as it is.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
            }


            void openVideo() {

                // Starts at time 0 with autoplay on and lightbox mode off. The row view's context
                // is cast to Activity, so the list must be shown inside an activity.
                final Intent intent = YouTubeStandalonePlayer.createVideoIntent(((Activity) thumbnailView.getContext()), "", video.getVideoId(), 0, true, false);

                if (isIntentResolvable(intent)) {
                    // Launches the player only when some activity can handle the intent.
                    startActivityForResult(intent, 100);
                } else {
                    // No activity can play the video; report the missing player service.
                    com.google.android.youtube.player.YouTubeInitializationResult.SERVICE_MISSING.getErrorDialog((Activity) getContext(), 101).show();

                }
            }
        }
    }

    ArrayList<Video> videos;
    RecyclerView recyclerView;
    VideoAdapter adapter;
    ShimmerFrameLayout shimmerLayout;

    /**
     * Starts the shimmer placeholder, then fetches the list; only a status 200 reply replaces the
     * list and hides the shimmer.
     */
    void loadVideos(){

        shimmerLayout.startShimmer();
        shimmerLayout.setVisibility(View.VISIBLE);

        // loginKey is concatenated as it is into the query string, so a null key is sent as the
        // text "null".
        StringRequest videoReq = new StringRequest(Request.Method.GET, "https://service.example/ajax/video.php?__nonce=YOUR_NONCE&v=1&loginKey="+loginKey, (response -> {
            try {
                JSONObject jObj = new JSONObject(response);
                // With any other status, or after a parse error, the shimmer keeps running and the
                // list stays unchanged.
                if (jObj.getInt("status")  == 200) {
                    // Cleared before refilling, so repeated loads do not duplicate rows.
                    videos.clear();
                    JSONArray videoArray = jObj.getJSONArray("data");
                    for ( int i = 0; i < videoArray.length(); i++) {
                        // A missing key in an entry throws JSONException and ends the loop,
                        // skipping the rest of the entries.
                        JSONObject jsonObject = videoArray.getJSONObject(i);
                        Video video = new Video();
                        video.setThumbnail(jsonObject.getString("thumbnail"));
                        video.setTitle(jsonObject.getString("title"));
                        video.setUrl(jsonObject.getString("url"));
                        video.setVideoId(jsonObject.getString("videoId"));
                        videos.add(video);
                    }

                    shimmerLayout.stopShimmer();
                    shimmerLayout.setVisibility(View.GONE);

                    adapter.notifyDataSetChanged();

                    // Installs a fresh adapter over the same list that was just refilled.
                    recyclerView.setAdapter(new VideoAdapter(videos));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }), error -> {
            // Network and HTTP errors are only logged, and the shimmer stays visible.
            error.printStackTrace();
        });
        // Queued on RequestManager's shared Volley queue; the reply arrives later on the main
        // thread.
        RequestManager.getInstance(getContext()).addToRequestQueue(videoReq);
    }

}

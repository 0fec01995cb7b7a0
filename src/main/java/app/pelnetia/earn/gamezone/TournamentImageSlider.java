package app.pelnetia.earn.gamezone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.pelnetia.earn.inc.RequestManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

public class TournamentImageSlider extends ViewPager {

    public TournamentImageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImages(String title, String[] images, ImageClickListener listener) {
        final ArrayList<ImageItem> items = new ArrayList<>();
        for (String url : images) {
            items.add(new ImageItem(title, url));
        }
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final ImageItem item = items.get(position);
                final ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setContentDescription(item.title);
                imageView.setOnClickListener(view -> listener.onImageClick(item));
                RequestManager.getInstance(container.getContext()).getImageLoader().get(item.url, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        imageView.setImageBitmap(response.getBitmap());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    public interface ImageClickListener {
        void onImageClick(ImageItem item);
    }

    public static class ImageItem {
        public String title;
        public String url;

        ImageItem(String title, String url) {
            this.title = title;
            this.url = url;
        }
    }
}

/*
 * A process-wide holder for one Volley request queue and one image loader. getInstance creates the
 * single instance on its first call. The queue is built lazily, with an HTTP stack that can
 * rewrite request hosts, and the image loader keeps up to 20 bitmaps in memory by URL.
 * addToRequestQueueWithRetry gives each request a 30-second timeout and the given number of
 * retries.
 */
package app.pelnetia.earn.inc;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.util.concurrent.TimeUnit;

public class RequestManager {

    /**
     * Static and set from the first context only; the queue itself is built from that context's
     * application context.
     */
    private static Context context;
    private static RequestManager instance;
    private RequestQueue queue;
    private ImageLoader imageLoader;

    private RequestManager(Context context) {
        this.context = context;
        queue = getRequestQueue();

        imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {

            // LruCache counts entries here, because no size function is given, so it holds 20
            // bitmaps of any size.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (queue == null) {
            // The backend.url setting, when present, points the .example hosts at another server.
            queue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(url -> {
                String backend = System.getProperty("backend.url");
                // Only the scheme and host are replaced; the path and query are kept. Without the
                // property, the URL passes through unchanged.
                return backend == null ? url : url.replaceFirst("^https?://[^/]+\\.example", backend);
            }));
        }
        return queue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        addToRequestQueueWithRetry(req, 0);
    }

    public <T> void addToRequestQueueWithRetry(Request<T> req, int retries) {
        // The backoff multiplier of 1 doubles the timeout on each retry. For example, with 2
        // retries the attempts wait 30 s, 60 s and 120 s.
        req.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30), retries, 1));
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}

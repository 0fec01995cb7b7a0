/*
 * Supplies the device side that the ad tests need: a loopback HTTP server that records request
 * paths, launching of the activity the library started, simulated page loads, and lookup of views
 * by type. The state is static and shared by every test in the run, so tests tell their hits apart
 * by path.
 */
package ads.interstitial;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.pelnetia.earn.Host;

/**
 * The device's part for the ads: the ad server's tracking host (it records the paths hit), the
 * activity the ad starts, and the web view's page load.
 */
final class AdHost {
    /**
     * Copy-on-write because server threads add to the list while the test thread reads and
     * searches it.
     */
    static final List<String> hits = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    static synchronized String url(String path) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port; the server starts once, on first use, and
            // serves every later URL.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                hits.add(exchange.getRequestURI().getPath());
                // 204 with a length of -1 answers with no body.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            });
            server.start();
        }
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    static void awaitHit(String path) throws InterruptedException {
        Host.await(() -> hits.contains(path));
    }

    /** Launches the activity the ad started. */
    static OverlayActivity open() {
        // Takes the intent the library started and runs the activity through its setup lifecycle.
        return Robolectric.buildActivity(OverlayActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    /** The web view loads the page it was given: started, then finished. */
    static void loadPage(WebView page) {
        // Reuses the base URL from the last loadDataWithBaseURL, so the page must have been loaded
        // that way first.
        String url = shadowOf(page).getLastLoadDataWithBaseURL().baseUrl;
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
    }

    static <T> T find(OverlayActivity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        // Search is depth-first from the decor view, so the first match in layout order wins; it
        // returns null when nothing matches.
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }
}

/*
 * Tests the game zone's games page inside MainActivity and a game played in GameWebView against
 * the backend. gamesPage finds the third tab's list, play taps a game and builds the started
 * GameWebView from the recorded intent, and page fetches the JavaScript bridge registered as
 * Android. The page's own script never runs here. Tests call the bridge directly, with arguments
 * taken from the page's HTML, and read the balance ticker to see the server's answers.
 */
package app.pelnetia.earn.gamezone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.jinatonic.confetti.ConfettiView;
import com.google.android.material.tabs.TabLayout;
import com.robinhood.ticker.TickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.pelnetia.earn.GameWebView;
import app.pelnetia.earn.Host;
import app.pelnetia.earn.MainActivity;
import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.LoginSession;
import backend.Accounts;

/** The games page of MainActivity's game zone, and a game played in GameWebView. */
@RunWith(RobolectricTestRunner.class)
public class GameWebViewTest {

    /** The game zone's third tab, once the server's games are listed. */
    static RecyclerView gamesPage(MainActivity main) throws Exception {
        // A one-element array lets the lambda store the list it finds, since a local it captures
        // must be effectively final.
        RecyclerView[] list = new RecyclerView[1];
        // The search runs again on every poll because the zone fragment, its pager children and
        // the list rows appear at different times.
        Host.await(() -> {
            for (Fragment zone : main.getSupportFragmentManager().getFragments()) {
                if (zone instanceof GameZoneFragment && zone.getView() != null) {
                    ((TabLayout) zone.getView().findViewById(R.id.tablayout)).getTabAt(2).select();
                    for (Fragment child : zone.getChildFragmentManager().getFragments()) {
                        if (child instanceof GameListFragment && child.getView() != null) {
                            list[0] = (RecyclerView) child.getView();
                        }
                    }
                }
            }
            // Done only once three games are laid out, the number the backend lists.
            return list[0] != null && list[0].getChildCount() == 3;
        });
        return list[0];
    }

    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Taps the game on the games page and opens the screen that the tap starts. */
    static GameWebView play(MainActivity main, String title) throws Exception {
        RecyclerView list = gamesPage(main);
        // The row is found by its shown title; an unknown title gives index -1, getChildAt returns
        // null, and the click throws.
        list.getChildAt(titles(list).indexOf(title)).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GameWebView.class.getName(), intent.getComponent().getClassName());
        // A device refuses to start an activity whose extras claim to hold file descriptors.
        assertFalse(intent.hasFileDescriptors());
        // The recorded intent is replayed into a new GameWebView, as the system would start it.
        return Robolectric.buildActivity(GameWebView.class, intent).setup().get();
    }

    static GameWebView.JsBridge page(GameWebView activity) {
        // The bridge object registered under the name Android, the one the page's script calls.
        return (GameWebView.JsBridge) shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("Android");
    }

    static String balance(GameWebView activity) {
        return ((TickerView) activity.findViewById(R.id.WalletTotalBalance)).getText();
    }

    @Test
    public void theGamesPageOpensAGameWhosePageRewardsThePlayer() throws Exception {
        Accounts.Account player = Player.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = gamesPage(main);
        assertEquals(List.of("Puzzle Pop", "Sky Runner", "Word Hunt"), titles(list));
        ImageView thumbnail = list.getChildAt(0).findViewById(R.id.thumbnail);
        // Waits until the first thumbnail has been downloaded and decoded into a bitmap.
        Host.await(() -> thumbnail.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() != null);
        // An upcoming game stays closed.
        list.getChildAt(2).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        GameWebView activity = play(main, "Puzzle Pop");
        // The page url carries the stored login key as its loginKey query parameter.
        String key = new LoginSession(activity).getPrivateKey();
        String url = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("https://rewards.example/games/puzzle-pop.html?loginKey=" + key, url);
        assertEquals("Puzzle Pop", ((Toolbar) activity.findViewById(R.id.my_toolbar)).getTitle().toString());
        // A new player's balance starts at zero and is shown with two decimals.
        Host.await(() -> balance(activity).equals("0.00"));

        // After the balance changes on the backend, tapping the ticker makes the app fetch it
        // again; 2 shows as 2.00.
        player.balance = 2;
        activity.findViewById(R.id.WalletTotalBalance).performClick();
        Host.await(() -> balance(activity).equals("2.00"));

        // The page's button calls the bridge; a web view would run it, here the test does.
        String html;
        // Fetches the page's HTML from the backend by swapping the page's host for the backend.url
        // property.
        try (InputStream in = new URL(url.replace("https://rewards.example", System.getProperty("backend.url"))).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Finds the first Android.reward call in the page, capturing the quoted game name and the
        // number.
        Matcher call = Pattern.compile("Android\\.reward\\(\"([^\"]+)\", (\\d+)\\)").matcher(html);
        assertTrue(call.find());
        page(activity).reward(call.group(1), Integer.parseInt(call.group(2)));
        ViewGroup container = activity.findViewById(R.id.container);
        // A confetti view is added on top of the container when the reward is sent.
        assertTrue(container.getChildAt(container.getChildCount() - 1) instanceof ConfettiView);
        // Starting from 2, the page's reward brings the balance to 7 on screen and on the account,
        // so the page rewards 5.
        Host.await(() -> balance(activity).equals("7.00"));
        assertEquals(7, player.balance, 0);
        assertEquals("You won 5 in Puzzle Pop!", ShadowToast.getTextOfLatestToast());

        // The colour reaches the toolbar and status bar only after the main looper runs, which
        // settle provides.
        page(activity).setColor("#336699", "0");
        Player.settle();
        assertEquals(Color.parseColor("#336699"), ((ColorDrawable) activity.findViewById(R.id.my_toolbar).getBackground()).getColor());
        assertEquals(Color.parseColor("#336699"), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void aRewardThatCannotReachTheServerSaysSo() throws Exception {
        Player.signIn();
        GameWebView activity = play(Robolectric.buildActivity(MainActivity.class).setup().get(), "Sky Runner");
        Host.await(() -> balance(activity).equals("0.00"));
        // Pointing backend.url at a closed local port makes the next request fail to connect.
        System.setProperty("backend.url", "http://localhost:9");

        page(activity).reward("Sky Runner", 5);
        Host.await(() -> activity.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The web view of the game TITLE, opened from the games page by a new player. */
    static WebView web(String title) throws Exception {
        Player.signIn();
        return play(Robolectric.buildActivity(MainActivity.class).setup().get(), title).findViewById(R.id.webView);
    }

    @Test
    public void aFailedPictureInThePageLeavesTheGameOnScreen() throws Exception {
        WebView web = web("Sky Runner");
        // A request whose getUrl is a picture address; every other method answers false, so
        // isForMainFrame is false and the error concerns a sub-resource.
        WebResourceRequest picture = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://ads.example/banner.png") : false);
        // Because the failed load is not the main frame, the error screen must stay hidden.
        shadowOf(web).getWebViewClient().onReceivedError(web, picture, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertFalse(web.getRootView().findViewById(R.id.errorScreen).isShown());
    }

    @Test
    public void aLinkToAnotherHostThatNoAppOpensIsLeft() throws Exception {
        WebView web = web("Sky Runner");
        // checkActivities(true) makes starting an activity that no app handles fail, as on a
        // device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Returning true means the web view does not try to load the link itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "unknownscheme://play/level2"));
    }

    @Test
    public void aRewardAboveTheLimitIsRefusedWithTheServersMessage() throws Exception {
        Accounts.Account player = Player.signIn();
        GameWebView activity = play(Robolectric.buildActivity(MainActivity.class).setup().get(), "Sky Runner");
        Host.await(() -> balance(activity).equals("0.00"));

        // 500 is above what the server accepts; it answers with its own message, and the balance
        // stays 0.
        page(activity).reward("Sky Runner", 500);
        Host.await(() -> "This reward is not valid.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, player.balance, 0);
    }
}

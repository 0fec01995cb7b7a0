package app.pelnetia.earn.gamezone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.github.jinatonic.confetti.ConfettiView;
import com.robinhood.ticker.TickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.pelnetia.earn.GameWebView;
import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.model.Game;
import backend.Accounts;

@RunWith(RobolectricTestRunner.class)
public class GameWebViewTest {

    static GameWebView play(String title, String url) {
        Game game = new Game();
        game.setTitle(title);
        game.setUrl(url);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameWebView.class).putExtra("game", game);
        // A device refuses to start an activity whose extras claim to hold file descriptors.
        assertFalse(intent.hasFileDescriptors());
        return Robolectric.buildActivity(GameWebView.class, intent).setup().get();
    }

    static GameWebView.JsBridge page(GameWebView activity) {
        return (GameWebView.JsBridge) shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("Android");
    }

    static String balance(GameWebView activity) {
        return ((TickerView) activity.findViewById(R.id.WalletTotalBalance)).getText();
    }

    @Test
    public void aGameLoadsWithTheKeyAndItsRewardIsCreditedToTheBalance() throws Exception {
        Accounts.Account player = Player.signIn();
        GameWebView activity = play("Runner", "https://rewards.example/games/runner.html");
        String key = new LoginSession(activity).getPrivateKey();
        assertEquals("https://rewards.example/games/runner.html?loginKey=" + key,
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("Runner", ((Toolbar) activity.findViewById(R.id.my_toolbar)).getTitle().toString());
        Player.await(() -> balance(activity).equals("0.00"));

        player.balance = 2;
        activity.findViewById(R.id.WalletTotalBalance).performClick();
        Player.await(() -> balance(activity).equals("2.00"));

        page(activity).reward("Runner", 5);
        ViewGroup container = activity.findViewById(R.id.container);
        assertTrue(container.getChildAt(container.getChildCount() - 1) instanceof ConfettiView);
        Player.await(() -> balance(activity).equals("7.00"));
        assertEquals(7, player.balance, 0);
        assertEquals("You won 5 in Runner!", ShadowToast.getTextOfLatestToast());

        page(activity).setColor("#336699", "0");
        Player.settle();
        assertEquals(Color.parseColor("#336699"), ((ColorDrawable) activity.findViewById(R.id.my_toolbar).getBackground()).getColor());
        assertEquals(Color.parseColor("#336699"), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void aRewardAboveTheLimitIsRefusedWithTheServersMessage() throws Exception {
        Accounts.Account player = Player.signIn();
        GameWebView activity = play("Runner", "https://rewards.example/games/runner.html");
        Player.await(() -> balance(activity).equals("0.00"));

        page(activity).reward("Runner", 500);
        Player.await(() -> "This reward is not valid.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, player.balance, 0);
    }
}

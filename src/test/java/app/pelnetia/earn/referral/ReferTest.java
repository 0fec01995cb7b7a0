package app.pelnetia.earn.referral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.pelnetia.earn.Host;
import app.pelnetia.earn.R;
import app.pelnetia.earn.ReferActivity;
import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.WelcomePrefs;
import backend.Accounts;
import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ReferTest {

    @Test
    public void tappingTheCodeCopiesItAndSharesTheReferralLink() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Backend backend = Host.start();
        Accounts.Account account = backend.accounts.add("Ravi Kumar", "ravi.refer@mail.test", "secret1");
        new WelcomePrefs(context).setFirstTimeLaunch(false);
        new LoginSession(context).saveLogin(account.email, backend.accounts.newKey(account));
        StringBuilder signedIn = new StringBuilder();
        new LoginSession(context).checkLogin(new LoginSession.LoginCallback() {
            public void onFirstLaunch() { }
            public void onLoggedOut() { }
            public void onError(String err) { signedIn.append(err); }
            public void onProfileComplete() { signedIn.append("in"); }
            public void onProfileIncomplete() { signedIn.append("in"); }
        });
        Host.await(() -> signedIn.length() > 0);

        ReferActivity activity = Robolectric.buildActivity(ReferActivity.class).setup().get();
        TextView code = activity.findViewById(R.id.referralCode);
        assertEquals(account.username, code.getText().toString());

        code.performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(account.username, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied: " + account.username, ShadowToast.getTextOfLatestToast());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith("https://rewards.example/refer/" + account.username));
        assertTrue(text, text.contains("*" + account.username + "*"));
    }
}

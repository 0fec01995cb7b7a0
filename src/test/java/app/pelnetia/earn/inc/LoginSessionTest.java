package app.pelnetia.earn.inc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.pelnetia.earn.Host;
import app.pelnetia.earn.R;
import backend.Accounts;
import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class LoginSessionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Backend backend;
    private final StringBuilder result = new StringBuilder();

    private final LoginSession.LoginCallback callback = new LoginSession.LoginCallback() {
        public void onFirstLaunch() { result.append("firstLaunch"); }
        public void onLoggedOut() { result.append("loggedOut"); }
        public void onError(String err) { result.append("error:").append(err); }
        public void onProfileComplete() { result.append("complete"); }
        public void onProfileIncomplete() { result.append("incomplete"); }
    };

    @Before
    public void setUp() throws Exception {
        backend = Host.start();
        new WelcomePrefs(context).setFirstTimeLaunch(false);
    }

    @Test
    public void validKeyStoresTheProfileAndRoutesByPhone() throws Exception {
        Accounts.Account account = backend.accounts.add("Asha Rao", "asha.check@mail.test", "secret1");
        account.phone = "9876543210";
        new LoginSession(context).saveLogin("asha", backend.accounts.newKey(account));

        new LoginSession(context).checkLogin(callback);
        Host.await(() -> result.length() > 0);

        assertEquals("complete", result.toString());
        UserDataStore stored = new UserDataStore(context);
        assertEquals(account.username, stored.getUsername());
        assertEquals("9876543210", stored.getPhone());
    }

    @Test
    public void refusedKeyOfASignedInUserReportsTheServersError() throws Exception {
        new LoginSession(context).saveLogin("nobody", "stale-key");

        new LoginSession(context).checkLogin(callback);
        Host.await(() -> result.length() > 0);

        assertTrue(result.toString(), result.toString().startsWith("error:Your session has expired"));
    }

    @Test
    public void noAnswerFromTheServerReportsNoConnection() throws Exception {
        String url = System.getProperty("backend.url");
        System.setProperty("backend.url", "http://localhost:9");
        try {
            new LoginSession(context).checkLogin(callback);
            Host.await(() -> result.length() > 0);
        } finally {
            System.setProperty("backend.url", url);
        }
        assertEquals("error:" + context.getString(R.string.error_no_internet_connection), result.toString());
    }
}

package app.pelnetia.earn.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.pelnetia.earn.Host;
import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.registry.ItemRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import backend.Accounts;
import backend.Backend;

/**
 * The wallet screens' test host: an activity that takes their listeners as MainActivity does and
 * records what they hand it, a signed-in account of the replacement server, and a look for text.
 */
public class WalletHost extends AppCompatActivity implements WalletFragment.WalletListener, InvoiceListFragment.InvoiceClickListener {

    public final List<String> redeemRequests = new ArrayList<>();
    public final List<ItemRegistry.RegistryEntry> invoiceClicks = new ArrayList<>();

    @Override
    public void onRedeemRequested(String type) {
        redeemRequests.add(type);
    }

    @Override
    public void onInvoiceClick(ItemRegistry.RegistryEntry entry) {
        invoiceClicks.add(entry);
    }

    /** A host on screen with the fragment in its content. */
    public static WalletHost show(Fragment fragment) {
        WalletHost host = Robolectric.buildActivity(WalletHost.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    /** A new account, signed in on this device (LoginSession holds its key). */
    public static Accounts.Account signIn() throws Exception {
        Backend backend = Host.start();
        String email = "wallet-" + UUID.randomUUID() + "@mail.example";
        Accounts.Account account = backend.accounts.add("Wallet Tester", email, "secret123");
        new LoginSession(RuntimeEnvironment.getApplication()).saveLogin(email, backend.accounts.newKey(account));
        return account;
    }

    /** Whether a TextView under root shows exactly this text. */
    public static boolean shows(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}

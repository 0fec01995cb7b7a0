/*
 * Test activity that hosts a wallet fragment and records what the fragments pass to its two
 * listener interfaces, so tests can assert on those calls. show builds and resumes the activity,
 * then adds the fragment synchronously into the content view. signIn starts the backend and signs
 * in a brand-new account. Tests usually call signIn first, because the fragments are built with
 * that account's key.
 */
package app.pelnetia.earn.fragments;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.pelnetia.earn.Host;
import app.pelnetia.earn.registry.InvoiceRegistry;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import backend.Accounts;
import backend.Backend;

/**
 * The wallet screens' test host: an activity that takes their listeners as MainActivity does and
 * records what they hand it, and a signed-in account of the replacement server.
 */
public class WalletHost extends AppCompatActivity implements WalletFragment.WalletListener, InvoiceListFragment.InvoiceClickListener {

    /**
     * Each redeem type in the order it was requested; an empty list means no redeem was asked for.
     */
    public final List<String> redeemRequests = new ArrayList<>();
    public final List<InvoiceRegistry.Invoice> invoiceClicks = new ArrayList<>();

    @Override
    public void onRedeemRequested(String type) {
        redeemRequests.add(type);
    }

    @Override
    public void onInvoiceClick(InvoiceRegistry.Invoice entry) {
        invoiceClicks.add(entry);
    }

    /** A host on screen with the fragment in its content. */
    public static WalletHost show(Fragment fragment) {
        // setup runs create, start and resume, so the activity is on screen before the fragment is
        // added.
        WalletHost host = Robolectric.buildActivity(WalletHost.class).setup().get();
        // commitNow adds the fragment at once, so its view exists when show returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    /** A new account, signed in on this device (LoginSession holds its key). */
    public static Accounts.Account signIn() throws Exception {
        Backend backend = Host.start();
        // A random address keeps every test's account distinct even when the backend keeps earlier
        // accounts.
        String email = "wallet-" + UUID.randomUUID() + "@mail.example";
        Accounts.Account account = backend.accounts.add("Wallet Tester", email, "secret123");
        Host.signIn(backend, account);
        return account;
    }
}

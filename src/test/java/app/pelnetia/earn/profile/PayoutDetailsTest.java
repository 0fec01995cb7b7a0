/*
 * Checks the payout detail tabs reached from the main screen's drawer: a payment number tab and a
 * bank account tab inside ProfileTabsFragment. pick fires a drawer item and reads which ViewPager
 * page the profile tabs then show. ProfileFormTest.page finds the tab's fragment so its fields can
 * be typed into and saved. A save goes to the server, and only an accepted value is written to
 * UserDataStore and the account.
 */
package app.pelnetia.earn.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.pelnetia.earn.Host;
import app.pelnetia.earn.MainActivity;
import app.pelnetia.earn.ProfileTabsFragment;
import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.UserDataStore;

@RunWith(RobolectricTestRunner.class)
public class PayoutDetailsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Picks a drawer item of the main screen; returns the page the profile tabs then show. */
    private static int pick(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // The settle lets the fragment switch and page change finish before the tabs fragment is
        // looked up.
        SignedIn.settle();
        ProfileTabsFragment tabs = (ProfileTabsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        // Page indexes are 0 for the profile, 1 for the payment number and 2 for the bank, as the
        // assertions below expect.
        return ((ViewPager) tabs.getView().findViewById(R.id.viewpager)).getCurrentItem();
    }

    private static void type(View page, int field, String text) {
        ((EditText) page.findViewById(field)).setText(text);
    }

    @Test
    public void theDrawerOpensThePaytmAndBankTabsWhoseSavesAreStoredAsTheServerAnswers() throws Exception {
        // The account starts with a payment number, which the tab shows prefilled.
        SignedIn user = SignedIn.as("Ravi Kumar", account -> account.paytm = "9000000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserDataStore stored = new UserDataStore(context);

        assertEquals(1, pick(main, R.id.action_menu_paytm));
        View paytm = ProfileFormTest.page(main, PaytmDetailsFragment.class).getView();
        assertEquals("9000000001", ((EditText) paytm.findViewById(R.id.paytm)).getText().toString());
        type(paytm, R.id.paytm, "9123456789");
        paytm.findViewById(R.id.action_save).performClick();
        // Local storage is written only after the server answers, so the check waits on it; by
        // then the account matches as well.
        Host.await(() -> stored.getPaytm().equals("9123456789"));
        assertEquals("9123456789", user.account.paytm);

        assertEquals(2, pick(main, R.id.action_menu_bank));
        View bank = ProfileFormTest.page(main, BankDetailsFragment.class).getView();
        type(bank, R.id.payeename, "Ravi Kumar");
        type(bank, R.id.account, "001234567890");
        type(bank, R.id.bank, "State Bank");
        type(bank, R.id.branch, "Kochi");
        type(bank, R.id.ifsc, "sbin0001234");
        bank.findViewById(R.id.action_save).performClick();
        // The IFSC code was typed in lower case and is stored and sent in upper case. Waiting for
        // it means the whole bank save has been stored.
        Host.await(() -> stored.getIfsc().equals("SBIN0001234"));
        assertEquals("Ravi Kumar", stored.getPayee());
        assertEquals("001234567890", stored.getAccountNo());
        assertEquals("State Bank", stored.getBank());
        assertEquals("Kochi", stored.getBranch());
        assertEquals("SBIN0001234", user.account.ifsc);

        // Picking the profile item returns the tabs to page 0.
        assertEquals(0, pick(main, R.id.action_menu_profile));
    }

    @Test
    public void refusedPaytmAndBankDetailsShowTheServersErrorsAndKeepTheStoredValues() throws Exception {
        SignedIn user = SignedIn.as("Anil Rao", account -> {
            account.paytm = "9000000002";
            account.ifsc = "HDFC0000001";
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = main.getWindow().getDecorView();
        UserDataStore stored = new UserDataStore(context);

        pick(main, R.id.action_menu_paytm);
        View paytm = ProfileFormTest.page(main, PaytmDetailsFragment.class).getView();
        // A five-digit payment number is refused with the server's message shown in the window,
        // and both the stored value and the account keep the old number.
        type(paytm, R.id.paytm, "91234");
        paytm.findViewById(R.id.action_save).performClick();
        Host.await(() -> SignedIn.shows(window, "Enter a valid 10-digit Paytm number."));
        assertEquals("9000000002", stored.getPaytm());
        assertEquals("9000000002", user.account.paytm);

        pick(main, R.id.action_menu_bank);
        View bank = ProfileFormTest.page(main, BankDetailsFragment.class).getView();
        type(bank, R.id.payeename, "Anil Rao");
        // An empty account number and a seven-character IFSC make the bank save fail; only the
        // IFSC message is awaited, and nothing stored or on the account changes.
        type(bank, R.id.account, "");
        type(bank, R.id.bank, "HDFC");
        type(bank, R.id.branch, "Pune");
        type(bank, R.id.ifsc, "HDFC000");
        bank.findViewById(R.id.action_save).performClick();
        Host.await(() -> SignedIn.shows(window, "Enter a valid IFSC code."));
        assertEquals("HDFC0000001", stored.getIfsc());
        assertEquals("HDFC0000001", user.account.ifsc);
        assertTrue(user.account.account.isEmpty());
    }
}

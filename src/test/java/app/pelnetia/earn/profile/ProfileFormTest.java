/*
 * Checks the profile edit form on the main screen's profile tab: it is prefilled from the account,
 * saves through the server and writes UserDataStore only on success. openProfileTab and page are
 * shared with PayoutDetailsTest. The first builds MainActivity and selects the profile item in the
 * bottom navigation; the second finds a page fragment inside ProfileTabsFragment. Each test edits
 * fields and the date of birth through its DatePickerDialog, taps save and waits for the outcome.
 */
package app.pelnetia.earn.profile;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.pelnetia.earn.EditProfile;
import app.pelnetia.earn.Host;
import app.pelnetia.earn.MainActivity;
import app.pelnetia.earn.ProfileTabsFragment;
import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.UserDataStore;

@RunWith(RobolectricTestRunner.class)
public class ProfileFormTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The main screen on its profile tab, as the bottom navigation opens it. */
    static MainActivity openProfileTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.main_navigation)).setSelectedItemId(R.id.navigation_profile);
        // The settle lets the fragment change finish before a caller searches for a page.
        SignedIn.settle();
        return main;
    }

    /**
     * Looks only one level down, among the child fragments of ProfileTabsFragment hosts, and
     * returns the first of the given type. If none is found, the test fails with an AssertionError
     * naming the type.
     */
    static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        for (Fragment host : main.getSupportFragmentManager().getFragments()) {
            if (host instanceof ProfileTabsFragment) {
                for (Fragment page : host.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(page)) {
                        return type.cast(page);
                    }
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void theFormIsPrefilledAndItsSaveIsStoredAsTheServerAnswers() throws Exception {
        SignedIn user = SignedIn.as("Meera Nair", account -> {
            account.profession = "Teacher";
            account.country = "IN";
            // Gender is stored as the localized prompt string, and the spinner then selects the
            // matching Female entry.
            account.gender = context.getString(R.string.prompt_female);
            account.dob = "1994-08-21";
        });
        MainActivity main = openProfileTab();
        View form = page(main, ProfileEditFragment.class).getView();

        EditText name = form.findViewById(R.id.name);
        EditText profession = form.findViewById(R.id.profession);
        EditText dob = form.findViewById(R.id.dob);
        assertEquals("Meera Nair", name.getText().toString());
        assertEquals("Teacher", profession.getText().toString());
        assertEquals("1994-08-21", dob.getText().toString());
        assertEquals("Female", ((Spinner) form.findViewById(R.id.gender)).getSelectedItem());
        assertEquals("IN", ((CountryCodePicker) form.findViewById(R.id.country)).getSelectedCountryNameCode());

        name.setText("Meera N. Pillai");
        profession.setText("Engineer");
        ((Spinner) form.findViewById(R.id.gender)).setSelection(0);
        dob.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 1 here is the second month. The field shows
        // month and day unpadded, while the server and the store get them padded to two digits.
        picker.updateDate(1995, 1, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedIn.settle();
        assertEquals("1995-2-3", dob.getText().toString());
        form.findViewById(R.id.action_save).performClick();

        UserDataStore stored = new UserDataStore(context);
        Host.await(() -> stored.getName().equals("Meera N. Pillai"));
        assertEquals("1995-02-03", user.account.dob);
        assertEquals("1995-02-03", stored.getDob());
        assertEquals("Engineer", stored.getProfession());
        // Spinner position 0, chosen above, is stored as Male.
        assertEquals("Male", stored.getGender());
        assertEquals("IN", stored.getCountry());

        // The user box opens EditProfile with the user's own username as the extra.
        form.findViewById(R.id.userbox).performClick();
        Intent profile = SignedIn.started(main, EditProfile.class);
        assertEquals(user.account.username, profile.getStringExtra("username"));
    }

    @Test
    public void aRefusedSaveShowsTheServersErrorsAndKeepsTheStoredProfile() throws Exception {
        SignedIn user = SignedIn.as("Kiran Das", account -> account.dob = "1990-05-06");
        MainActivity main = openProfileTab();
        View form = page(main, ProfileEditFragment.class).getView();

        ((EditText) form.findViewById(R.id.name)).setText("  ");
        form.findViewById(R.id.dob).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 of year 2099 is a future date, and it is refused along with the blank name.
        picker.updateDate(2099, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedIn.settle();
        form.findViewById(R.id.action_save).performClick();

        View window = main.getWindow().getDecorView();
        // Either message may be the one shown, so the wait accepts both. Afterwards the account
        // and the stored profile keep their earlier name and birth date.
        Host.await(() -> SignedIn.shows(window, "Enter a valid date of birth.") || SignedIn.shows(window, "Enter your name."));
        assertEquals("Kiran Das", user.account.name);
        assertEquals("1990-05-06", user.account.dob);
        UserDataStore stored = new UserDataStore(context);
        assertEquals("Kiran Das", stored.getName());
        assertEquals("1990-05-06", stored.getDob());
    }
}

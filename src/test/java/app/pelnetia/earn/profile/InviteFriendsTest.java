/*
 * Checks the InviteFriends screen, which asks the server which phone contacts to offer, lists them
 * in a dialog and then moves on to the main screen. Before each test the contacts permission is
 * granted, and the Device contacts provider is installed under the contacts authority with its
 * shared rows emptied. Each test then adds rows before building the screen. contactList taps the
 * invite button and waits for the dialog that the server's answer opens.
 */
package app.pelnetia.earn.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.pelnetia.earn.Flow;
import app.pelnetia.earn.Host;
import app.pelnetia.earn.MainActivity;
import app.pelnetia.earn.R;
import backend.Accounts;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void phoneWithContacts() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Device.Contacts.class, ContactsContract.AUTHORITY);
        // The rows list is static, so without this, entries left by an earlier test would show up
        // here.
        Device.Contacts.rows.clear();
    }

    /** Taps "invite friends" and returns the contact list dialog the server's answer opens. */
    private static Dialog contactList(InviteFriends screen) throws Exception {
        // The dialog shown before the tap is kept so the wait can tell a newly opened dialog from
        // an old one still reported as the latest.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.inviteBtn).performClick();
        Host.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        SignedIn.settle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theContactsTheServerOffersAreInvitedThenTheMainScreenOpens() throws Exception {
        SignedIn me = SignedIn.as("Farah Khan");
        Accounts.Account member = me.backend.accounts.add("Joel Thomas", "joel" + System.nanoTime() + "@mail.test", "secret1");
        // A ten-digit number made of the fixed prefix and the last five digits of nanoTime,
        // zero-padded; a nanoTime ending in 01234 gives 9811101234. The contact stores it with a
        // +91 prefix and a space.
        member.phone = "98111" + String.format("%05d", (int) (System.nanoTime() % 100000));
        Device.Contacts.rows.add(new String[] {"Joel", "+91 " + member.phone});
        Device.Contacts.rows.add(new String[] {"Asha", "98222 33344"});
        Device.Contacts.rows.add(new String[] {"Bela, Work", "9833344455"});
        Device.Contacts.rows.add(new String[] {"Bank", "12345"});

        InviteFriends screen = Robolectric.buildActivity(InviteFriends.class).setup().get();
        Dialog dialog = contactList(screen);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().width);
        RecyclerView list = dialog.findViewById(R.id.list);
        MaterialButton invite = dialog.findViewById(R.id.action_invite);
        // The phone holds four contacts and the dialog offers two of them, all selected at first,
        // so the button counts two.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Invite (2)", invite.getText().toString());
        // Tapping a row deselects it, and the count on the button drops by one.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Invite (1)", invite.getText().toString());
        invite.performClick();

        Intent main = Flow.next(screen);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // Inviting clears the account's inviteFriends flag; choosing later, in the next test,
        // leaves it set.
        assertFalse(me.account.inviteFriends);

        InviteFriends again = Robolectric.buildActivity(InviteFriends.class).setup().get();
        // A second visit offers a single contact, shown by the part of its name before the comma.
        RecyclerView offered = contactList(again).findViewById(R.id.list);
        assertEquals(1, offered.getAdapter().getItemCount());
        assertEquals("Bela", ((TextView) offered.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void laterInTheContactListInvitesNobodyAndOpensTheMainScreen() throws Exception {
        SignedIn me = SignedIn.as("Gita Rao");
        Device.Contacts.rows.add(new String[] {"Hari", "9844455566"});

        InviteFriends screen = Robolectric.buildActivity(InviteFriends.class).setup().get();
        Dialog dialog = contactList(screen);
        dialog.findViewById(R.id.action_later).performClick();

        Intent main = Flow.next(screen);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(me.account.inviteFriends);
    }
}

/*
 * Builds a dialog around a list of contacts whose selected flags the adapter toggles, and keeps
 * the invite button's label and enabled state in step with those flags. The adapter calls back
 * into showSelectedCount on each change, and the constructor calls it once so the button is right
 * before the first show. Results take two paths: the invite button reports its own result, while
 * every other dismissal goes through the dismiss listener set last in the constructor.
 */
package app.pelnetia.earn.profile;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.helper.ContactListAdapter;
import app.pelnetia.earn.inc.model.Contact;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

/**
 * Dialog listing the contacts with a checkbox each. The invite button reports "invite"; any other
 * way of closing the dialog reports "later".
 */
public class InviteFriendsContactList {

    public interface SelectionListener {
        void onSelectionChanged();
    }

    public interface ResultListener {
        void onResult(String action);
    }

    /**
     * Left package-visible; the dismiss listener is built with this instance rather than with the
     * listener itself.
     */
    final ResultListener listener;
    private final Context context;
    private final ArrayList<Contact> contacts;
    private final Dialog dialog;
    private final MaterialButton inviteButton;

    public InviteFriendsContactList(Context context, ArrayList<Contact> contacts, ResultListener listener) {
        this.context = context;
        this.contacts = contacts;
        this.listener = listener;

        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_invite_friends);

        RecyclerView list = dialog.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(context));
        // The method reference is only stored here; the invite button is looked up after this, so
        // the count is not shown until the end of the constructor.
        list.setAdapter(new ContactListAdapter(contacts, this::showSelectedCount));

        inviteButton = dialog.findViewById(R.id.action_invite);
        inviteButton.setOnClickListener(v -> {
            // Removing the dismiss listener first keeps the dismissal below from also reporting a
            // result, so invite is the only one sent.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            listener.onResult("invite");
        });
        dialog.findViewById(R.id.action_later).setOnClickListener(v -> dialog.dismiss());
        dialog.setOnDismissListener(new InviteFriendsDismissListener(this));

        showSelectedCount();
    }

    /**
     * The invite button shows how many contacts are ticked and stays off while none is.
     */
    private void showSelectedCount() {
        int count = 0;
        for (Contact contact : contacts) {
            if (contact.isSelected()) {
                count++;
            }
        }
        // With three contacts of which two are ticked, the count is 2 and goes into the label's
        // format; with none ticked it is 0 and the button is disabled.
        inviteButton.setText(context.getString(R.string.action_invite_n, count));
        inviteButton.setEnabled(count > 0);
    }

    public void show() {
        dialog.show();
        // Once shown, the window is widened to full width, with its height following the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}

/*
 * Shows contacts as checkable rows and flips a contact's selected flag when its row is tapped. The
 * adapter and the caller share one contacts list, so each selection is written straight into the
 * caller's Contact objects. After each flip the listener is told, so it can read the new
 * selection. Row widgets are filled by ButterKnife binding in the holder constructor. bindContact
 * then copies the initial, name, phone and checked state from the holder's contact.
 */
package app.pelnetia.earn.inc.helper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.model.Contact;
import app.pelnetia.earn.profile.InviteFriendsContactList;

import butterknife.ButterKnife;

import java.util.ArrayList;

public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ViewHolder> {

    ArrayList<Contact> contacts;

    InviteFriendsContactList.SelectionListener listener;

    public ContactListAdapter(ArrayList<Contact> contacts, InviteFriendsContactList.SelectionListener listener) {
        this.contacts = contacts;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final ContactListAdapter.ViewHolder holder, final int position) {
        holder.contact = contacts.get(position);
        holder.bindContact();

        // The listener is replaced on every bind, so a recycled row always flips the contact it
        // was last bound to.
        holder.itemView.setOnClickListener(v -> {
            // Flips the flag, then rebinds only this row instead of notifying the adapter. For
            // example, an unselected contact becomes selected and its checkbox is checked.
            contacts.get(position).setSelected(!holder.contact.isSelected());
            holder.bindContact();
            listener.onSelectionChanged();
        });
    }

    @Override
    public ContactListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_contact_single_item_checkbox, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView firstLetter;

        TextView name;

        TextView phone;

        CheckBox checkBox;

        Contact contact;

        View itemView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            // Views are filled in by ContactListAdapter$ViewHolder_ViewBinding
            ButterKnife.bind(this, this.itemView);
        }

        void bindContact() {
            // Shows the first character of the name, so "Maria" gives "M". The name must not be
            // empty, or substring throws.
            firstLetter.setText(contact.getName().substring(0, 1));
            phone.setText(contact.getPhone());
            name.setText(contact.getName());

            if (contact.isSelected()) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        }
    }
}

/*
 * Fills the four widget fields of a contact row holder by finding each child view by id in the row
 * view and casting it to TextView or CheckBox. If a view is missing or has another type,
 * ButterKnife throws an exception naming the field.
 */
package app.pelnetia.earn.inc.helper;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.pelnetia.earn.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ContactListAdapter$ViewHolder_ViewBinding implements Unbinder {
    public ContactListAdapter$ViewHolder_ViewBinding(ContactListAdapter.ViewHolder holder, View view) {
        holder.firstLetter = Utils.findRequiredViewAsType(view, R.id.firstLetter, "field 'firstLetter'",
                TextView.class);
        holder.name = Utils.findRequiredViewAsType(view, R.id.name, "field 'name'", TextView.class);
        holder.phone = Utils.findRequiredViewAsType(view, R.id.phone, "field 'phone'", TextView.class);
        holder.checkBox = Utils.findRequiredViewAsType(view, R.id.checkbox, "field 'checkBox'", CheckBox.class);
    }

    /**
     * Unbinding does nothing, so the holder keeps its view references.
     */
    @Override
    public void unbind() {
    }
}

/*
 * Reads every phone entry from the device contacts provider on a background thread and hands the
 * results, as Contact objects, to a callback on the main thread. doInBackground runs the query
 * sorted by display name and builds one Contact per row from its name and number. onPostExecute
 * then passes the list to the callback if one was given.
 */
package app.pelnetia.earn.inc.helper;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import app.pelnetia.earn.inc.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactsLoader extends AsyncTask<Void, Void, List> {

    private static final String[] PROJECTION = {
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY
    };

    private ContactsCallback callback;
    private Context context;
    public ContactsLoader(Context context, ContactsCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected List doInBackground(Void... params) {

        List contacts = new ArrayList();

        // No selection is given, so every phone row comes back, and a person with two numbers
        // yields two Contacts.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION,
                null,
                null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);


        // A null or empty cursor leaves the list empty, so the callback still receives a non-null
        // list.
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                contacts.add(new Contact(name, phone));
            }
            cursor.close();
        }
        return contacts;
    }

    @Override
    protected void onPostExecute(List list) {
        super.onPostExecute(list);
        if (callback != null) {
            callback.onContactsLoaded(list);
        }
    }

    public interface ContactsCallback {
        void onContactsLoaded(List<Contact> contacts);
    }
}

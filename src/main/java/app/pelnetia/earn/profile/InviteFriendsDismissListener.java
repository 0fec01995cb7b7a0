/*
 * Dismiss handler that passes "later" to the listener held by the given InviteFriendsContactList,
 * so dismissing the dialog yields that result.
 */
package app.pelnetia.earn.profile;

import android.content.DialogInterface;

class InviteFriendsDismissListener implements DialogInterface.OnDismissListener {

    final InviteFriendsContactList contactList;


    InviteFriendsDismissListener(InviteFriendsContactList contactList) {
        this.contactList = contactList;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        contactList.listener.onResult("later");
    }
}

/*
 * Holds the two contact endpoints, which differ only in their action parameter: get or invite.
 */
package app.pelnetia.earn.inc;

public class ContactUrls {

  public static String contactsGetUrl = "https://points-service.example/ajax/SaveContacts.php?action=get&__nonce=YOUR_NONCE";
  public static String contactsInviteUrl = "https://points-service.example/ajax/SaveContacts.php?action=invite&__nonce=YOUR_NONCE";
}

/*
 * Groups a wallet ticket's id, thumbnail, title, status, paid flag and timestamp string.
 */
package app.pelnetia.earn.inc.model;

public class MyWalletTicket {
  private String ticketId;
  private String thumbnail;
  private String title;
  private String status;
  private boolean paid;
  private String timestamp;
}

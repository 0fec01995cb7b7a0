/*
 * Holds one ticket group's id, title, thumbnail, participation cost, ticket counts, winner count,
 * and start and end times. Only ticketSold has a setter, so the sold count can change while the
 * totals and times stay as first filled.
 */
package app.pelnetia.earn.inc.model;

public class WalletTicketGroup {
  private String id;
  private int participationCost;
  private String thumbnail;
  private int ticketSold;
  private String title;
  private int totalTickets;
  private int totalWinners;
  /**
   * startTime and endTime are raw longs, and this class does not fix their unit.
   */
  private long startTime;
  private long endTime;

  /**
   * Nothing here keeps ticketSold at or below totalTickets, or at zero or above.
   */
  public void setTicketSold(int ticketSold) {
    this.ticketSold = ticketSold;
  }

  public String getId() {
    return id;
  }

  public int getParticipationCost() {
    return participationCost;
  }

  public String getThumbnail() {
    return thumbnail;
  }

  public int getTicketSold() {
    return ticketSold;
  }

  public String getTitle() {
    return title;
  }

  public int getTotalTickets() {
    return totalTickets;
  }

  public int getTotalWinners() {
    return totalWinners;
  }

  public long getEndTime() {
    return endTime;
  }
}

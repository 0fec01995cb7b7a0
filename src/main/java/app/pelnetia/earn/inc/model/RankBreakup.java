/*
 * Pairs a rank string with a payout string and an int payout type. The fields are package-private
 * and have no setters.
 */
package app.pelnetia.earn.inc.model;

public class RankBreakup {
  String payout;
  int payout_type;
  String rank;

  public String getPayout() {
    return payout;
  }

  public int getPayoutType() {
    return payout_type;
  }

  public String getRank() {
    return rank;
  }
}

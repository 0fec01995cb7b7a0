/*
 * Holds one tournament's full description: costs and their breakup, start and end dates, gallery
 * images, help and rule text, participant counts and several participation flags. It implements
 * Serializable, and so does its nested CostBreakup, because Java serialization writes the
 * costBreakup elements along with the tournament. Counts such as participant, participantLimit and
 * maxWinner are kept as strings, while the dates are longs. Only the allowed-to-participate flag
 * and the participate text have setters. Every other field keeps whatever value the instance was
 * given when it was filled.
 */
package app.pelnetia.earn.inc.model;

import java.io.Serializable;

public class Tournament implements Serializable {
  private String cost;
  /**
   * getCostBreakup returns this array itself, so writing to its elements changes this tournament.
   */
  private CostBreakup[] costBreakup;
  private String description;
  /**
   * startDate and endDate are raw longs, and this class fixes neither their unit nor their epoch.
   */
  private long endDate;
  private boolean featured;
  private String[] gallery;
  private String helpBtnText;
  private String helpText;
  private String helpUrl;
  private boolean isAllowedToParticipate;
  private boolean isParticipated;
  private boolean isTaskCompleted;
  private boolean live;
  /**
   * Stored as text like the other counts, so parse it before any comparison or arithmetic.
   */
  private String maxWinner;
  private String offerId;
  private String participant;
  private String participantLimit;
  /**
   * participateText and participationText are two separate fields, and only participateText can be
   * changed later through its setter.
   */
  private String participateText;
  private String participationText;
  private String rule;
  private boolean showHelp;
  private long startDate;
  private String startText;
  private String status;
  private String thumbnail;
  private String title;
  private String tournamentId;
  private String actionBtnText;

  /**
   * Changes eligibility on this instance only, and isAllowedToParticipate() reads it back.
   */
  public void setAllowedToParticipate(boolean allowedToParticipate) {
    isAllowedToParticipate = allowedToParticipate;
  }

  public String getCost() {
    return cost;
  }

  public CostBreakup[] getCostBreakup() {
    return costBreakup;
  }

  public String getDescription() {
    return description;
  }

  public long getEndDate() {
    return endDate;
  }

  public String[] getGallery() {
    return gallery;
  }

  public String getHelpBtnText() {
    return helpBtnText;
  }

  public String getHelpText() {
    return helpText;
  }

  public String getHelpUrl() {
    return helpUrl;
  }

  public String getMaxWinner() {
    return maxWinner;
  }

  public String getOfferId() {
    return offerId;
  }

  public String getParticipant() {
    return participant;
  }

  public String getParticipantLimit() {
    return participantLimit;
  }

  public String getParticipateText() {
    return participateText;
  }

  public String getParticipationText() {
    return participationText;
  }

  public String getRule() {
    return rule;
  }

  public long getStartDate() {
    return startDate;
  }

  public String getStartText() {
    return startText;
  }

  public String getThumbnail() {
    return thumbnail;
  }

  public String getTitle() {
    return title;
  }

  public String getTournamentId() {
    return tournamentId;
  }

  public boolean isAllowedToParticipate() {
    return isAllowedToParticipate;
  }

  public boolean isFeatured() {
    return featured;
  }

  public boolean isLive() {
    return live;
  }

  public boolean isParticipated() {
    return isParticipated;
  }

  public boolean isShowHelp() {
    return showHelp;
  }

  public void setParticipateText(String participateText) {
    this.participateText = participateText;
  }

  public String getActionBtnText() {
    return actionBtnText;
  }

  /**
   * Declared static, so it holds no reference to an outer Tournament and can be created and
   * serialized on its own. It must stay Serializable because Tournament holds an array of it.
   */
  public static class CostBreakup implements Serializable {
    String amount;
    String helpText;
    String label;

    public String getAmount() {
      return amount;
    }

    public String getHelpText() {
      return helpText;
    }

    public String getLabel() {
      return label;
    }
  }
}

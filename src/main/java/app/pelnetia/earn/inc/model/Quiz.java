/*
 * Holds one quiz's settings and state: duration, expiry, fee, payout and its type, participant
 * count, ids, live flag, thumbnail and title. Only participateId has a setter, so every other
 * field keeps the value it was first given.
 */
package app.pelnetia.earn.inc.model;

public class Quiz {
  private int duration;
  private int expiry;
  private int fee;
  private boolean isAllowedToParticipate;
  private boolean live;
  private int participant;
  private int participateId;
  private int payout;
  /**
   * The field name uses an underscore, but it is read through getPayoutType().
   */
  private int payout_type;
  private int quizId;
  private String thumbnail;
  private String title;

  /**
   * The one field that can be changed on an existing quiz, and getParticipateId() reads it back.
   */
  public void setParticipateId(int participateId) {
    this.participateId = participateId;
  }

  public int getExpiry() {
    return expiry;
  }

  public int getFee() {
    return fee;
  }

  public int getParticipant() {
    return participant;
  }

  public int getParticipateId() {
    return participateId;
  }

  public int getPayout() {
    return payout;
  }

  public int getPayoutType() {
    return payout_type;
  }

  public int getQuizId() {
    return quizId;
  }

  public String getThumbnail() {
    return thumbnail;
  }

  public String getTitle() {
    return title;
  }

  public boolean isLive() {
    return live;
  }

  /**
   * Returned as a raw int. This class does not fix its unit, and the same holds for expiry.
   */
  public int getDuration() {
    return duration;
  }
}

/*
 * Carries an offer's display and link data: title, intro, description, rule, payout, thumbnail,
 * offer and help URLs, button texts and a show-help flag. Each field has a getter and a setter, so
 * an instance can be built empty and filled step by step. It implements Serializable, so it can be
 * passed anywhere a Serializable is accepted. All its fields are Strings or a Boolean, which are
 * themselves serializable.
 */
package app.pelnetia.earn.inc.model;

import java.io.Serializable;

public class offerInfo implements Serializable {
  private String buttonText;
  private String description;
  private String helpButton;
  private String helpText;
  private String helpUrl;
  private String intro;
  private String offerId;
  private String offerUrl;
  /**
   * The payout is a string, so parse it before comparing or adding amounts.
   */
  private String payout;
  private String rule;
  /**
   * A boxed Boolean, so it can be null as well as true or false. Unboxing the result of
   * getShowHelpButton() into a boolean throws NullPointerException when it was never set.
   */
  private Boolean showHelpButton;
  private String thumbnail;
  private String title;

  public void setShowHelpButton(Boolean showHelpButton) {
    this.showHelpButton = showHelpButton;
  }

  public String getDescription() {
    return description;
  }

  public String getHelpButton() {
    return helpButton;
  }

  public String getHelpText() {
    return helpText;
  }

  public String getHelpUrl() {
    return helpUrl;
  }

  public String getIntro() {
    return intro;
  }

  public String getOfferId() {
    return offerId;
  }

  /**
   * Returned exactly as stored. This class does not check that it is a valid URL, and the same
   * holds for helpUrl.
   */
  public String getOfferUrl() {
    return offerUrl;
  }

  public String getPayout() {
    return payout;
  }

  public String getRule() {
    return rule;
  }

  public Boolean getShowHelpButton() {
    return showHelpButton;
  }

  public String getThumbnail() {
    return thumbnail;
  }

  public String getTitle() {
    return title;
  }

  public String getButtonText() {
    return buttonText;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setHelpButton(String helpButton) {
    this.helpButton = helpButton;
  }

  public void setHelpText(String helpText) {
    this.helpText = helpText;
  }

  public void setHelpUrl(String helpUrl) {
    this.helpUrl = helpUrl;
  }

  public void setIntro(String intro) {
    this.intro = intro;
  }

  public void setOfferId(String offerId) {
    this.offerId = offerId;
  }

  public void setOfferUrl(String offerUrl) {
    this.offerUrl = offerUrl;
  }

  public void setPayout(String payout) {
    this.payout = payout;
  }

  public void setRule(String rule) {
    this.rule = rule;
  }

  public void setThumbnail(String thumbnail) {
    this.thumbnail = thumbnail;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setButtonText(String buttonText) {
    this.buttonText = buttonText;
  }
}

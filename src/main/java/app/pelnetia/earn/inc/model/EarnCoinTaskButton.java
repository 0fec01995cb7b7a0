/*
 * Holds the action, id, subtitle, thumbnail, title and type strings of a task button. It has
 * getters only and the implicit constructor, so no code here assigns its fields.
 */
package app.pelnetia.earn.inc.model;

public class EarnCoinTaskButton {
  private String action;
  private String id;
  private String subtitle;
  private String thumbnail;
  private String title;
  private String type;

  public String getAction() {
    return action;
  }

  public String getId() {
    return id;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public String getThumbnail() {
    return thumbnail;
  }

  public String getTitle() {
    return title;
  }

  public String getType() {
    return type;
  }
}

/*
 * Holds one thumbnail string. The one-argument constructor sets it, and the no-argument
 * constructor leaves it null.
 */
package app.pelnetia.earn.inc.model;

public class Avatar {
  private String thumbnail;

  public String getThumbnail() {
    return thumbnail;
  }

  public Avatar(String thumbnail) {
    this.thumbnail = thumbnail;
  }

  public Avatar() {
  }
}

/*
 * Carries a game's thumbnail, title, type and url strings, and implements Android's Parcelable so
 * it can be written to and rebuilt from a Parcel. writeToParcel writes the four strings in a fixed
 * order. CREATOR calls the Parcel constructor, which reads them back in that same order. The
 * setters let a caller fill a Game built with the empty constructor.
 */
package app.pelnetia.earn.inc.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Game implements Parcelable {
  private String thumbnail;
  private String title;
  private String type;
  private String url;

  public String getThumbnail() {
    return thumbnail;
  }

  public String getTitle() {
    return title;
  }

  public String getType() {
    return type;
  }

  public String getUrl() {
    return url;
  }

  /**
   * Type value that marks an upcoming game. Compare getType() against it to pick out that kind.
   */
  public static String TYPE_UPCOMING = "upcoming";
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    // This write order must match the reads in Game(Parcel) exactly. Changing the order, or adding
    // a field on only one side, makes every later read take the wrong string.
    parcel.writeString(thumbnail);
    parcel.writeString(title);
    parcel.writeString(type);
    parcel.writeString(url);
  }

  public static final Parcelable.Creator<Game> CREATOR
      = new Parcelable.Creator<Game>() {
    public Game createFromParcel(Parcel in) {
      return new Game(in);
    }

    // Gives Android a typed array of the requested size, with every slot null.
    public Game[] newArray(int size) {
      return new Game[size];
    }
  };

  public Game(Parcel in) {
    thumbnail = in.readString();
    title = in.readString();
    type = in.readString();
    url = in.readString();
  }
  public Game(){

  }

  public void setThumbnail(String thumbnail) {
    this.thumbnail = thumbnail;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setUrl(String url) {
    this.url = url;
  }
}

/*
 * Read-only entry for one leaderboard row: avatar and name strings, point total, position and
 * username. It has no setters, so this code never assigns its fields.
 */
package app.pelnetia.earn.inc.model;

public class LeaderboardUser {
  private String avatar;
  private String name;
  private int point;
  private int position;
  private String username;

  public String getAvatar() {
    return avatar;
  }

  public String getName() {
    return name;
  }

  public int getPoint() {
    return point;
  }

  public int getPosition() {
    return position;
  }

  public String getUsername() {
    return username;
  }
}

/*
 * Holds a user's identity, profile counters, task list and display colors, along with a ticket id.
 */
package app.pelnetia.earn.support.ticket;

import app.pelnetia.earn.inc.model.offerInfo;

import java.util.ArrayList;

public class User {
    private String userId;
    private String avatar;
    private String name;
    private String username;
    private String location;
    private String ticketId;
    /**
     * avatar, location, dob, following, earning, task and isFollowing have getters only. No method
     * here assigns them, so they keep their defaults unless filled reflectively.
     */
    private long dob;
    /**
     * Follower and following counts are held as doubles.
     */
    private double followers;
    private double following;
    private double earning;
    private ArrayList<offerInfo> task;
    private boolean isFollowing;
    private int textColor;
    private int bgColor;

    public void setFollowers(double followers) {
        this.followers = followers;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public long getDob() {
        return dob;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public double getFollowers() {
        return followers;
    }

    public double getFollowing() {
        return following;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public ArrayList<offerInfo> getTask() {
        return task;
    }

    public int getTextColor() {
        return textColor;
    }

    public String getTicketId() {
        return ticketId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    @Override
    public String toString() {
        // Joins the id, username and name with colons, for example "12:sam:Sam". A null field
        // prints as "null".
        return getUserId()+":"+getUsername()+":"+getName();
    }

    public String getAvatar() {
        return avatar;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public double getEarning() {
        return earning;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }
}

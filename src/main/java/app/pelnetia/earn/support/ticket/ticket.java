/*
 * Holds a support ticket: its id, title, creation time, owner id, last message text and time, and
 * a background color. Each is a plain string with a getter and a setter.
 */
package app.pelnetia.earn.support.ticket;

public class ticket {
    private String ticketId;
    private String title;
    private String createAt;
    private String userId;
    private String lastMessage;
    private String lastMessageTime;
    /**
     * Stored as a string here, unlike the int colors in User.
     */
    private String bgColor;

    public String getBgColor() {
        return bgColor;
    }

    public String getCreateAt() {
        return createAt;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public String getLastMessageTime() {
        return lastMessageTime;
    }

    public String getTicketId() {
        return ticketId;
    }

    public String getTitle() {
        return title;
    }

    public String getUserId() {
        return userId;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public void setCreateAt(String createAt) {
        this.createAt = createAt;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setLastMessageTime(String lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}

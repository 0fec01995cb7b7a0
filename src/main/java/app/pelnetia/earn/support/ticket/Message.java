/*
 * Holds one ticket message: its id, sender id, text, time and a sync flag.
 */
package app.pelnetia.earn.support.ticket;

public class Message {
    /**
     * Values for status. STATUS_UNSYNC equals the int default, so the no-argument constructor also
     * starts unsynced.
     */
    public static final int STATUS_SYNC=1;
    public static final int STATUS_UNSYNC=0;
    private String messageId;
    private String message;
    private String userId;
    private String time;
    private int status;

    public  Message(){

    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getStatus() {
        return status;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Note the argument order: userId comes before message. Status starts as STATUS_UNSYNC.
     */
    public Message(String messageId, String userId, String message, String time){
        this.messageId=messageId;
        this.message=message;
        this.userId=userId;
        this.time=time;
        status=STATUS_UNSYNC;
    }

    public String getMessage() {
        return message;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

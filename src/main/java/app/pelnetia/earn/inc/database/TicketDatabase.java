/*
 * Keeps support tickets, the users on them and their messages in a local SQLite database of four
 * tables linked by ticketId and userId columns. The add, update and delete methods open the
 * writable database and close it before returning. The readers either copy cursor rows into ticket
 * and User objects or, for messages, return an open Cursor. getAllTickets and getTicket join each
 * ticket to its messages to fill in the last message and its time, and getTicketMembers resolves
 * member ids through getUser.
 */
package app.pelnetia.earn.inc.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.pelnetia.earn.inc.AppUtils;
import app.pelnetia.earn.support.ticket.Message;
import app.pelnetia.earn.support.ticket.User;
import app.pelnetia.earn.support.ticket.ticket;

import java.util.ArrayList;

public class TicketDatabase extends SQLiteOpenHelper {

    public TicketDatabase(Context context) {
        // Schema version 8; a device holding an older version runs onUpgrade on first open.
        super(context, "hellocash", null, 8);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // create table
        db.execSQL("CREATE TABLE user(userId INTEGER PRIMARY KEY AUTOINCREMENT, username VARCHAR, name VARCHAR, bgColor VARCHAR, ticketId INTEGER)");
        db.execSQL("CREATE TABLE ticket(ticketId INTEGER PRIMARY KEY AUTOINCREMENT, title VARCHAR, createdAt BIGINT, status TINYINT, userId BIGINT,bgColor VARCHAR)");
        // There is no key or unique constraint here, so adding the same ticket and user twice
        // stores two rows, and getTicketMembers then lists that user twice.
        db.execSQL("CREATE TABLE ticketMember(ticketId BIGINT, userId BIGINT)");
        // messageId is text with no key, and it is NULL when addMessage gets none; getAllTickets
        // casts it to an integer to find the newest message.
        db.execSQL("CREATE TABLE ticketMessage(messageId VARCHAR, message VARCHAR, status TINYINT, userId BIGINT, createdAt BIGINT, ticketId BIGINT);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops all four tables and recreates them empty, so an upgrade discards every ticket,
        // user and message kept on the device.
        String[] tables = {"ticket", "ticketMember", "ticketMessage", "user"};
        for (String table : tables) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    public ArrayList<ticket> getAllTickets() {

        // The LEFT JOIN keeps tickets with no messages, leaving message and createdAt null. GROUP
        // BY yields one row per ticket, whose message and createdAt come from the row MAX picks
        // (SQLite's rule for bare columns): the greatest messageId, compared as a number, so
        // "10" counts as later than "9". Tickets come by that id, greatest first, then those
        // without messages.
        String query = "SELECT T.bgColor,T.ticketId,T.title, TM.message, TM.createdAt, MAX(CAST(TM.messageId AS INTEGER)) AS lastMessageId  FROM ticket T LEFT JOIN (SELECT * FROM ticketMessage ORDER BY messageId DESC) TM ON TM.ticketId = T.ticketId GROUP BY T.ticketId ORDER BY lastMessageId DESC";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        ArrayList<ticket> tickets = new ArrayList<>();

        try {
            // An empty result leaves moveToFirst false and returns an empty list; the finally
            // block closes the cursor even if a read throws.
            if (cursor.moveToFirst()) {
                do {
                    ticket t = new ticket();
                    // ticketId and createdAt are numeric columns read with getString, which gives
                    // their text form, so 42 comes back as "42".
                    t.setTicketId(cursor.getString(cursor.getColumnIndex("ticketId")));
                    t.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    t.setLastMessage(cursor.getString(cursor.getColumnIndex("message")));
                    t.setLastMessageTime(cursor.getString(cursor.getColumnIndex("createdAt")));
                    t.setBgColor(cursor.getString(cursor.getColumnIndex("bgColor")));
                    tickets.add(t);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }


        return tickets;
    }

    public String addTicket(ticket t) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        // A null id lets AUTOINCREMENT choose one, but the method still returns t's own id, not
        // the row id that insert reports.
        cv.put("ticketId", t.getTicketId());
        cv.put("title", t.getTitle());
        cv.put("userId", t.getUserId());
        cv.put("createdAt", t.getCreateAt());
        cv.put("bgColor", t.getBgColor());
        db.insert("ticket", null, cv);
        db.close();

        return t.getTicketId();
    }

    public boolean addTicketMember(String ticketId, String userId) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("userId", userId);
        cv.put("ticketId", ticketId);
        db.insert("ticketMember", null, cv);
        db.close();
        // Returns true whatever the insert returned.
        return true;
    }

    public boolean addUser(User u) {
        //check if username already exists
        String id = findUserIdByUsername(u.getUsername());
        if (!TextUtils.isEmpty(id))
            return false;

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("userId", u.getUserId());
        cv.put("username", u.getUsername());
        cv.put("name", u.getName());
        cv.put("bgColor", u.getBgColor());
        cv.put("ticketId", u.getTicketId());
        try {
            db.insert("user", null, cv);
            db.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public User getUser(String userId) {
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT * FROM user WHERE userId=?";

        // userId is the primary key, so at most one row matches; String.valueOf turns a null id
        // into the text "null", which matches none.
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(userId)}

        );
        // With no matching row the loop never runs, and an empty User is returned instead of null.
        User u = new User();
        try {
            while (c.moveToNext()) {
                u.setUserId(c.getString(c.getColumnIndex("userId")));
                // bgColor is stored as text but read with getInt, which converts it, so "-65536"
                // becomes -65536; the text colour is derived from it, so it must be set first.
                u.setBgColor(c.getInt(c.getColumnIndex("bgColor")));
                u.setUsername(c.getString(c.getColumnIndex("username")));
                u.setName(c.getString(c.getColumnIndex("name")));
                u.setTextColor(AppUtils.getContrastColor(u.getBgColor()));
                u.setTicketId(c.getString(c.getColumnIndex("ticketId")));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
        return u;
    }

    public ArrayList<User> getTicketMembers(String ticketId) {
        ArrayList<User> members = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT userId FROM ticketMember WHERE ticketId=?";
        Cursor member = db.rawQuery(query, new String[]{String.valueOf(ticketId)}

        );
        try {
            while (member.moveToNext()) {
                // Runs one getUser query per member row, so n members cost n+1 queries.
                User u = getUser(member.getString(member.getColumnIndex("userId")));
                members.add(u);
            }
        } finally {
            db.close();
        }
        return members;
    }

    public String findUserIdByUsername(String username) {

        String id = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Only the first matching row is read; String.valueOf turns a null username into the
            // text "null".
            Cursor c = db.rawQuery("SELECT userId FROM user WHERE username=?", new String[]{String.valueOf(username)});
            if (c.moveToFirst()) {
                id = c.getString(c.getColumnIndex("userId"));
            }
        } catch (Exception ex) {
            id = null;
        }

        return id;
    }

    public boolean addMessage(String ticketId, Message m) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        // A null or empty messageId is left out, which stores NULL in that column.
        if (!TextUtils.isEmpty(m.getMessageId()))
            cv.put("messageId", m.getMessageId());
        cv.put("ticketId", ticketId);
        cv.put("message", m.getMessage());
        cv.put("status", m.getStatus());
        cv.put("createdAt", m.getTime());
        cv.put("userId", m.getUserId());
        db.insert("ticketMessage", null, cv);
        db.close();
        return true;
    }


    public ticket getTicket(String ticketId) {
        // The id is bound twice, once to narrow the messages and once to pick the ticket, and
        // GROUP BY folds the joined rows into at most one.
        String query = "SELECT T.bgColor,T.ticketId,T.title, TM.message, TM.createdAt  FROM ticket T LEFT JOIN (SELECT * FROM ticketMessage WHERE ticketId=? ORDER BY createdAt DESC) TM ON TM.ticketId = T.ticketId WHERE T.ticketId=? GROUP BY T.ticketId ORDER BY TM.createdAt";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(ticketId), String.valueOf(ticketId)}

        );

        ticket t = new ticket();

        try {
            // With no such ticket the loop never runs and an empty ticket comes back; a ticket
            // without messages gets a null message and time.
            while (cursor.moveToNext()) {
                t.setTicketId(cursor.getString(cursor.getColumnIndex("ticketId")));
                t.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                t.setLastMessage(cursor.getString(cursor.getColumnIndex("message")));
                t.setLastMessageTime(cursor.getString(cursor.getColumnIndex("createdAt")));
                t.setBgColor(cursor.getString(cursor.getColumnIndex("bgColor")));

            }
        } finally {
            cursor.close();
        }
        return t;
    }

    /**
     * Returns every column of the ticket's messages, oldest first by createdAt; the caller must
     * close the open cursor.
     */
    public Cursor getMessages(String ticketId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = null;
        String selection = "ticketId=?";
        String[] selectionArgs = {ticketId};
        String orderBy = "createdAt ASC";
        return db.query("ticketMessage", columns, selection,
                selectionArgs, null, null, orderBy, null

        );
    }

    /**
     * Selects the status 0 rows, the same set that deleteUnreadMessages removes; the caller closes
     * the returned cursor.
     */
    public Cursor getUnreadMessages() {
        String query = "SELECT * FROM ticketMessage WHERE status = 0;";
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(query, null

        );
    }

    public boolean deleteUnreadMessages() {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "DELETE FROM ticketMessage WHERE status = 0;";
        db.execSQL(sql);
        db.close();
        return true;
    }

    /**
     * Matches rows by the int messageId and also overwrites messageId with message's own id, so
     * the row can end up under a different id from the one matched.
     */
    public boolean updateMessageStatus(int messageId, Message message) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("status", message.getStatus());
        cv.put("messageId", message.getMessageId());
        db.update("ticketMessage", cv, "messageId=" + messageId, null);
        db.close();
        return true;
    }

}

package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The replacement server's ticket.php: support tickets and chats between members. A ticket keeps
 * its members and its messages; the server numbers tickets and messages and stamps each message's
 * time (seconds).
 */
final class Tickets {

    private static final class Ticket {
        String id, title;
        long time;
        Accounts.Account owner;
        final List<Accounts.Account> members = new ArrayList<>();
        final List<JsonObject> messages = new ArrayList<>();
    }

    private final Map<String, Ticket> tickets = new HashMap<>();
    private int lastTicketId, lastMessageId;

    /** The app's rule: a user's id is the username without its "HC" prefix. */
    static String userId(Accounts.Account account) {
        return account.username.replace("HC", "");
    }

    /** A new ticket: title and message, or title alone for a chat with the member named by user. */
    JsonObject create(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.errors("Sign in again.");
        }
        Accounts.Account member = null;
        if (!call.param("user").isEmpty()) {
            member = call.backend.accounts.byUsername(call.param("user"));
            if (member == null || member == user) {
                return Backend.Call.errors("No such member.");
            }
        }
        String title = call.param("title").trim();
        String message = call.param("message").trim();
        List<String> errs = new ArrayList<>();
        if (title.isEmpty()) {
            errs.add("Enter a title.");
        }
        if (message.isEmpty() && member == null) {
            errs.add("Enter your message.");
        }
        if (!errs.isEmpty()) {
            return Backend.Call.errors(errs.toArray(new String[0]));
        }
        Ticket ticket = new Ticket();
        ticket.id = String.valueOf(++lastTicketId);
        ticket.title = title;
        ticket.time = System.currentTimeMillis() / 1000;
        ticket.owner = user;
        ticket.members.add(user);
        if (member != null) {
            ticket.members.add(member);
        }
        tickets.put(ticket.id, ticket);
        if (!message.isEmpty()) {
            add(ticket, user, message);
        }
        JsonObject json = Backend.Call.ok();
        json.addProperty("data", ticket.id);
        return json;
    }

    /** A message from a member: data {messageId, message, time, userId}. */
    JsonObject send(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.errors("Sign in again.");
        }
        Ticket ticket = tickets.get(call.param("ticket"));
        if (ticket == null || !ticket.members.contains(user)) {
            return Backend.Call.errors("No such ticket.");
        }
        String message = call.param("message").trim();
        if (message.isEmpty()) {
            return Backend.Call.errors("Enter your message.");
        }
        JsonObject json = Backend.Call.ok();
        json.add("data", add(ticket, user, message));
        return json;
    }

    /**
     * A ticket for a member's device, as its ticket push carries it: ticketId, ticket {ticketId,
     * title, time, userId}, users [{userId, username, name}] and the last message, if any.
     */
    JsonObject getTicketData(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.errors("Sign in again.");
        }
        Ticket ticket = tickets.get(call.param("ticketId"));
        if (ticket == null || !ticket.members.contains(user)) {
            return Backend.Call.error(404, "No such ticket.");
        }
        JsonObject data = new JsonObject();
        data.addProperty("ticketId", ticket.id);
        data.addProperty("title", ticket.title);
        data.addProperty("time", String.valueOf(ticket.time));
        data.addProperty("userId", userId(ticket.owner));
        JsonArray users = new JsonArray();
        for (Accounts.Account member : ticket.members) {
            JsonObject entry = new JsonObject();
            entry.addProperty("userId", userId(member));
            entry.addProperty("username", member.username);
            entry.addProperty("name", member.name);
            users.add(entry);
        }
        JsonObject json = Backend.Call.ok();
        json.addProperty("ticketId", ticket.id);
        json.add("ticket", data);
        json.add("users", users);
        if (!ticket.messages.isEmpty()) {
            json.add("message", ticket.messages.get(ticket.messages.size() - 1));
        }
        return json;
    }

    private JsonObject add(Ticket ticket, Accounts.Account user, String text) {
        JsonObject message = new JsonObject();
        message.addProperty("messageId", String.valueOf(++lastMessageId));
        message.addProperty("message", text);
        message.addProperty("time", String.valueOf(System.currentTimeMillis() / 1000));
        message.addProperty("userId", userId(user));
        ticket.messages.add(message);
        return message;
    }
}

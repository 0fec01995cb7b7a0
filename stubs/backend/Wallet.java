package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The replacement server's invoice.php (the user's invoices), earnCoinTask.php (coin tasks: the
 * list, and a task's completion, credited once after the task's time) and walletTicket.php (ticket
 * groups with a limited count, paid in coins). Tasks and ticket groups come from earnTasks.json and
 * walletTickets.json.
 */
final class Wallet {

    private final JsonObject earnTasks;
    private final Map<String, JsonObject> ticketGroups = new HashMap<>();
    private final Map<String, Integer> ticketsSold = new HashMap<>();
    private final Map<String, Long> ticketsEnd = new HashMap<>();

    Wallet() throws IOException {
        earnTasks = Backend.content("earnTasks").getAsJsonObject();
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement element : Backend.content("walletTickets").getAsJsonArray()) {
            JsonObject group = element.getAsJsonObject();
            String id = group.get("id").getAsString();
            ticketGroups.put(id, group);
            ticketsSold.put(id, group.get("ticketSold").getAsInt());
            // A draw runs for its hours from the server's start.
            ticketsEnd.put(id, now + group.get("hours").getAsLong() * 3600);
        }
    }

    /** action=get: {id, amount, status, dueDate, url} for each invoice of the signed-in user. */
    JsonObject invoices(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.error(401, "Sign in again.");
        }
        JsonArray data = new JsonArray();
        for (JsonObject invoice : user.invoices) {
            data.add(invoice);
        }
        JsonObject json = Backend.Call.ok();
        json.add("data", data);
        return json;
    }

    /** action=get: the tasks not yet credited to the user, the seconds a task takes, the coins. */
    JsonObject tasks(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.error(401, "Sign in again.");
        }
        JsonArray data = new JsonArray();
        for (JsonElement task : earnTasks.getAsJsonArray("tasks")) {
            if (!user.tasksDone.contains(task.getAsJsonObject().get("id").getAsString())) {
                data.add(task);
            }
        }
        user.tasksServedAt = System.currentTimeMillis();
        JsonObject json = Backend.Call.ok();
        json.add("data", data);
        json.addProperty("time", earnTasks.get("time").getAsInt());
        json.addProperty("coins", user.coins);
        return json;
    }

    /**
     * action=done {id, type}: a web task counts once its time has passed since the list was served,
     * and its coins are credited once per user.
     */
    JsonObject taskDone(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.error(401, "Sign in again.");
        }
        JsonObject task = null;
        for (JsonElement element : earnTasks.getAsJsonArray("tasks")) {
            JsonObject candidate = element.getAsJsonObject();
            if (candidate.get("id").getAsString().equals(call.param("id"))
                    && candidate.get("type").getAsString().equals(call.param("type"))
                    && "web".equals(call.param("type"))) {
                task = candidate;
            }
        }
        if (task == null) {
            return Backend.Call.error(404, "No such task.");
        }
        if (user.tasksDone.contains(call.param("id"))) {
            return Backend.Call.error(409, "This task is already credited.");
        }
        int time = earnTasks.get("time").getAsInt();
        if (user.tasksServedAt == 0 || System.currentTimeMillis() - user.tasksServedAt < time * 1000L) {
            return Backend.Call.error(400, "Stay on the task for " + time + " seconds.");
        }
        user.tasksDone.add(call.param("id"));
        user.coins += task.get("coins").getAsInt();
        return Backend.Call.ok();
    }

    /** action=participate {id}: sells one ticket of the group for its cost in coins. */
    JsonObject participate(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.error(401, "Sign in again.");
        }
        String id = call.param("id");
        JsonObject group = ticketGroups.get(id);
        if (group == null) {
            return Backend.Call.error(404, "No such ticket.");
        }
        if (System.currentTimeMillis() / 1000 > ticketsEnd.get(id)) {
            return Backend.Call.error(410, "This draw is closed.");
        }
        int sold = ticketsSold.get(id);
        if (sold >= group.get("totalTickets").getAsInt()) {
            return Backend.Call.error(409, "All tickets are sold.");
        }
        int cost = group.get("participationCost").getAsInt();
        if (user.coins < cost) {
            return Backend.Call.error(402, "You need " + cost + " coins for a ticket.");
        }
        user.coins -= cost;
        ticketsSold.put(id, sold + 1);
        JsonObject json = Backend.Call.ok();
        json.addProperty("msg", "Your ticket number is " + (sold + 1) + ". Good luck!");
        return json;
    }
}

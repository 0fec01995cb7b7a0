package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The replacement server's tournament.php (get: the tournaments as the user sees them; participate:
 * join one) and get.php?action=tournamentMarquee. A tournament (tournaments.json) is live between
 * its start and end; joining takes its entry fee from the user's coins, once, while places are
 * left.
 */
final class Tournaments {
    private final Map<String, Set<String>> participants = new HashMap<>();

    private Set<String> participants(String tournamentId) {
        return participants.computeIfAbsent(tournamentId, id -> new LinkedHashSet<>());
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String date(long epochSeconds) {
        return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(new Date(epochSeconds * 1000));
    }

    private static boolean live(JsonObject t) {
        return t.get("startDate").getAsLong() <= now() && now() < t.get("endDate").getAsLong();
    }

    /** Why the user can't join, or null when they can. */
    private String refusal(JsonObject t, Accounts.Account user) {
        int fee = t.get("entryFee").getAsInt();
        if (participants(t.get("tournamentId").getAsString()).contains(user.username)) {
            return "You have joined this tournament. Finish its tasks to climb the ranks.";
        }
        if (now() < t.get("startDate").getAsLong()) {
            return "This tournament opens on " + date(t.get("startDate").getAsLong()) + ".";
        }
        if (!live(t)) {
            return "This tournament has ended.";
        }
        if (participants(t.get("tournamentId").getAsString()).size() >= t.get("participantLimit").getAsInt()) {
            return "This tournament is full.";
        }
        if (user.coins < fee) {
            return "You need " + fee + " coins to join; you have " + user.coins + ".";
        }
        return null;
    }

    private JsonObject forUser(JsonObject t, Accounts.Account user) {
        JsonObject json = new JsonObject();
        for (String field : new String[] {"tournamentId", "title", "description", "thumbnail", "gallery", "rule",
                "startDate", "endDate", "featured", "maxWinner", "costBreakup", "showHelp", "helpText",
                "helpBtnText", "helpUrl", "offerId", "actionBtnText"}) {
            json.add(field, t.get(field));
        }
        int fee = t.get("entryFee").getAsInt();
        boolean live = live(t);
        String refusal = refusal(t, user);
        json.addProperty("cost", fee == 0 ? "Free" : fee + " coins");
        json.addProperty("live", live);
        json.addProperty("isAllowedToParticipate", refusal == null);
        json.addProperty("participateText", refusal != null ? refusal
                : fee == 0 ? "Joining is free." : "Joining takes " + fee + " coins from your coins.");
        json.addProperty("startText", live ? "Ends " + date(t.get("endDate").getAsLong())
                : now() < t.get("startDate").getAsLong() ? "Starts " + date(t.get("startDate").getAsLong()) : "Ended");
        return json;
    }

    private static List<JsonObject> all() throws IOException {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : Backend.content("tournaments").getAsJsonArray()) {
            list.add(element.getAsJsonObject());
        }
        return list;
    }

    JsonObject get(Backend.Call call) throws IOException {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.error(401, "Sign in again.");
        }
        JsonArray data = new JsonArray();
        for (JsonObject t : all()) {
            data.add(forUser(t, user));
        }
        JsonObject json = Backend.Call.ok();
        json.add("data", data);
        return json;
    }

    JsonObject participate(Backend.Call call) throws IOException {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.error(401, "Sign in again.");
        }
        for (JsonObject t : all()) {
            if (t.get("tournamentId").getAsString().equals(call.param("tournamentId"))) {
                String refusal = refusal(t, user);
                if (refusal != null) {
                    return Backend.Call.error(400, refusal);
                }
                int fee = t.get("entryFee").getAsInt();
                user.coins -= fee;
                participants(call.param("tournamentId")).add(user.username);
                JsonObject json = Backend.Call.ok();
                json.addProperty("msg", "You have joined " + t.get("title").getAsString() + "."
                        + (fee == 0 ? "" : " " + fee + " coins were taken; you have " + user.coins + " left."));
                return json;
            }
        }
        return Backend.Call.error(404, "No such tournament.");
    }

    /** The ticker line over the dashboard: the live tournaments, then the coming ones. */
    JsonObject marquee(Backend.Call call) throws IOException {
        List<String> live = new ArrayList<>();
        List<String> coming = new ArrayList<>();
        for (JsonObject t : all()) {
            if (live(t)) {
                live.add(t.get("title").getAsString());
            } else if (now() < t.get("startDate").getAsLong()) {
                coming.add(t.get("title").getAsString() + " (" + date(t.get("startDate").getAsLong()) + ")");
            }
        }
        String text = "Live now: " + String.join(" · ", live);
        if (!coming.isEmpty()) {
            text += "   Coming: " + String.join(" · ", coming);
        }
        JsonObject json = Backend.Call.ok();
        json.addProperty("data", text);
        return json;
    }
}

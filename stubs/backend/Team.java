package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The replacement server's sponsor tree, built from each account's sponsor field (the sponsor's
 * username): team.php (the members below the user by level), referrals_new.php (the direct team)
 * and sponsor.php (the user's sponsors up the chain, nearest first).
 */
final class Team {

    JsonObject team(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.errors("Sign in again.");
        }
        List<List<Accounts.Account>> levels = levels(call.backend.accounts, user);
        JsonObject data = new JsonObject();
        for (int i = 0; i < levels.size(); i++) {
            JsonArray members = new JsonArray();
            for (Accounts.Account member : levels.get(i)) {
                JsonObject row = new JsonObject();
                row.addProperty("label", member.name);
                row.addProperty("value", member.username);
                members.add(row);
            }
            JsonObject level = new JsonObject();
            level.addProperty("label", "Level " + (i + 1));
            level.addProperty("count", String.valueOf(members.size()));
            level.add("data", members);
            data.add(String.valueOf(i + 1), level);
        }
        JsonObject json = Backend.Call.ok();
        json.addProperty("totalLevels", levels.size());
        json.add("data", data);
        return json;
    }

    JsonObject direct(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.errors("Sign in again.");
        }
        List<List<Accounts.Account>> levels = levels(call.backend.accounts, user);
        return members(levels.isEmpty() ? new ArrayList<>() : levels.get(0));
    }

    JsonObject sponsors(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.errors("Sign in again.");
        }
        List<Accounts.Account> chain = new ArrayList<>();
        Set<Accounts.Account> seen = new HashSet<>();
        seen.add(user);
        for (Accounts.Account sponsor = sponsorOf(call.backend.accounts, user); sponsor != null && seen.add(sponsor);
                sponsor = sponsorOf(call.backend.accounts, sponsor)) {
            chain.add(sponsor);
        }
        return members(chain);
    }

    /** The members below the user, level by level: level 1 are those the user sponsored. */
    private static List<List<Accounts.Account>> levels(Accounts accounts, Accounts.Account user) {
        List<List<Accounts.Account>> levels = new ArrayList<>();
        Set<Accounts.Account> seen = new HashSet<>();
        seen.add(user);
        List<Accounts.Account> above = Collections.singletonList(user);
        while (true) {
            List<Accounts.Account> level = new ArrayList<>();
            for (Accounts.Account account : accounts.all()) {
                if (above.contains(sponsorOf(accounts, account)) && seen.add(account)) {
                    level.add(account);
                }
            }
            if (level.isEmpty()) {
                return levels;
            }
            levels.add(level);
            above = level;
        }
    }

    private static Accounts.Account sponsorOf(Accounts accounts, Accounts.Account account) {
        return accounts.byUsername(account.sponsor);
    }

    private static JsonObject members(List<Accounts.Account> members) {
        JsonArray data = new JsonArray();
        for (Accounts.Account member : members) {
            JsonObject row = new JsonObject();
            row.addProperty("display_name", member.name);
            row.addProperty("username", "@" + member.username);
            row.addProperty("phone", member.phone);
            row.addProperty("whatsapp", member.phone);
            row.addProperty("username_clean", member.username);
            data.add(row);
        }
        JsonObject json = Backend.Call.ok();
        json.add("data", data);
        return json;
    }
}

package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The replacement server's SaveContacts.php: action=get picks, from the phone's contacts, those
 * worth inviting (a real mobile number, not yet a member, not invited by this user before);
 * action=invite records the invitations.
 */
final class Contacts {
    /** The numbers each user has invited, by username, as their last ten digits. */
    private final Map<String, Set<String>> invited = new HashMap<>();

    JsonObject get(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.errors("Sign in again.");
        }
        JsonArray contacts;
        try {
            contacts = JsonParser.parseString(call.param("contacts")).getAsJsonArray();
        } catch (RuntimeException e) {
            return Backend.Call.errors("No contacts sent.");
        }
        Set<String> members = new LinkedHashSet<>();
        for (Accounts.Account account : call.backend.accounts.all()) {
            members.add(number(account.phone));
        }
        Set<String> offered = new LinkedHashSet<>();
        JsonArray data = new JsonArray();
        for (JsonElement element : contacts) {
            JsonObject contact = element.getAsJsonObject();
            String phone = contact.has("phone") ? contact.get("phone").getAsString() : "";
            String number = number(phone);
            if (number == null || members.contains(number) || invited(user).contains(number) || !offered.add(number)) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("name", contact.has("name") ? contact.get("name").getAsString() : phone);
            item.addProperty("phone", phone);
            data.add(item);
        }
        JsonObject json = Backend.Call.ok();
        json.add("data", data);
        return json;
    }

    JsonObject invite(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.errors("Sign in again.");
        }
        Set<String> numbers = new LinkedHashSet<>();
        try {
            for (JsonElement phone : JsonParser.parseString(call.param("phones")).getAsJsonArray()) {
                String number = number(phone.getAsString());
                if (number != null) {
                    numbers.add(number);
                }
            }
        } catch (RuntimeException e) {
            numbers.clear();
        }
        if (numbers.isEmpty()) {
            return Backend.Call.errors("Pick at least one friend with a mobile number.");
        }
        numbers.removeAll(invited(user));
        invited(user).addAll(numbers);
        user.inviteFriends = false;
        JsonObject json = Backend.Call.ok();
        JsonArray msg = new JsonArray();
        msg.add(numbers.size() == 1 ? "1 friend invited." : numbers.size() + " friends invited.");
        json.add("msg", msg);
        return json;
    }

    private Set<String> invited(Accounts.Account user) {
        return invited.computeIfAbsent(user.username, u -> new LinkedHashSet<>());
    }

    /** The last ten digits of a mobile number, or null when it has fewer. */
    private static String number(String phone) {
        String digits = phone.replaceAll("[^0-9]", "");
        return digits.length() < 10 ? null : digits.substring(digits.length() - 10);
    }
}

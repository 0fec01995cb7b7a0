package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** profile.php (the profile fields; action=bank, the payout account) and user.php (balances). */
final class Profiles {

    JsonObject profile(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.errors("Sign in again.");
        }
        List<String> errs = new ArrayList<>();
        String phone = call.params.get("phone");
        if (phone != null) {
            if (!phone.matches("\\+?[0-9]{10,15}")) {
                errs.add("Enter a valid mobile number.");
            } else {
                for (Accounts.Account other : call.backend.accounts.all()) {
                    if (other != user && other.phone.equals(phone)) {
                        errs.add("This mobile number belongs to another account.");
                    }
                }
            }
        }
        String name = call.params.get("name");
        if (name != null && name.trim().isEmpty()) {
            errs.add("Enter your name.");
        }
        String paytm = call.params.get("paytm");
        if (paytm != null && !paytm.matches("[0-9]{10}")) {
            errs.add("Enter a valid 10-digit Paytm number.");
        }
        if (!errs.isEmpty()) {
            return Backend.Call.errors(errs.toArray(new String[0]));
        }
        if (phone != null) user.phone = phone;
        if (name != null) user.name = name.trim();
        if (paytm != null) user.paytm = paytm;
        if (call.params.containsKey("country")) user.country = call.param("country");
        if (call.params.containsKey("gender")) user.gender = call.param("gender");
        if (call.params.containsKey("profession")) user.profession = call.param("profession");
        if (call.params.containsKey("dob")) user.dob = call.param("dob");
        if (call.params.containsKey("avatarUrl")) user.avatar = call.param("avatarUrl");
        return saved(user);
    }

    JsonObject bank(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.errors("Sign in again.");
        }
        List<String> errs = new ArrayList<>();
        for (String field : new String[] {"payee", "account", "bank", "branch"}) {
            if (call.param(field).trim().isEmpty()) {
                errs.add("Enter the " + field + ".");
            }
        }
        if (!call.param("ifsc").toUpperCase(Locale.ROOT).matches("[A-Z]{4}0[A-Z0-9]{6}")) {
            errs.add("Enter a valid IFSC code.");
        }
        if (!errs.isEmpty()) {
            return Backend.Call.errors(errs.toArray(new String[0]));
        }
        user.payee = call.param("payee").trim();
        user.account = call.param("account").trim();
        user.bank = call.param("bank").trim();
        user.branch = call.param("branch").trim();
        user.ifsc = call.param("ifsc").toUpperCase(Locale.ROOT);
        return saved(user);
    }

    private static JsonObject saved(Accounts.Account user) {
        JsonObject json = Backend.Call.ok();
        JsonObject data = user.toJson();
        data.remove("status");
        json.add("data", data);
        JsonArray msg = new JsonArray();
        msg.add("Your profile is saved.");
        json.add("msg", msg);
        return json;
    }

    /** The wallet balance, coins and hearts (lifes) of the signed-in user. */
    JsonObject user(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.error(401, "Sign in again.");
        }
        JsonObject data = new JsonObject();
        data.addProperty("balance", String.format(Locale.US, "%.2f", user.balance));
        data.addProperty("coins", user.coins);
        data.addProperty("lifes", user.hearts);
        JsonObject json = Backend.Call.ok();
        json.add("data", data);
        return json;
    }
}

package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The replacement server's profile.php (the profile fields; action=bank, the payout account) and
 * user.php (balances).
 */
final class Profiles {

    JsonObject profile(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.errors("Sign in again.");
        }
        List<String> errs = new ArrayList<>();
        String phone = call.params.get("phone");
        String refusal = phone == null ? null : call.backend.accounts.phoneRefusal(user, phone);
        if (refusal != null) {
            errs.add(refusal);
        }
        String name = call.params.get("name");
        if (name != null && name.trim().isEmpty()) {
            errs.add("Enter your name.");
        }
        String paytm = call.params.get("paytm");
        if (paytm != null && !paytm.matches("[0-9]{10}")) {
            errs.add("Enter a valid 10-digit Paytm number.");
        }
        String dob = date(call.param("dob"));
        if (dob == null) {
            errs.add("Enter a valid date of birth.");
        }
        String country = call.params.get("country");
        if (country != null && !country.matches("[A-Za-z]{2}")) {
            errs.add("Choose your country.");
        }
        String gender = call.params.get("gender");
        if (gender != null && gender.trim().isEmpty()) {
            errs.add("Select your gender.");
        }
        if (!errs.isEmpty()) {
            return Backend.Call.errors(errs.toArray(new String[0]));
        }
        if (phone != null) user.phone = phone;
        if (name != null) user.name = name.trim();
        if (paytm != null) user.paytm = paytm;
        if (country != null) user.country = country.toUpperCase(Locale.ROOT);
        if (gender != null) user.gender = gender.trim();
        if (call.params.containsKey("profession")) user.profession = call.param("profession").trim();
        if (!dob.isEmpty()) user.dob = dob;
        if (call.params.containsKey("avatarUrl")) user.avatar = call.param("avatarUrl");
        return saved(user);
    }

    /**
     * A date of birth as yyyy-MM-dd ("2001-3-5" becomes "2001-03-05"), "" when none is given (the
     * stored one stays), or null when it is no date or not in the past.
     */
    private static String date(String text) {
        if (text.trim().isEmpty()) {
            return "";
        }
        try {
            LocalDate date = LocalDate.parse(text.trim(), DateTimeFormatter.ofPattern("uuuu-M-d").withResolverStyle(ResolverStyle.STRICT));
            return date.isBefore(LocalDate.now()) && date.getYear() >= 1900 ? date.toString() : null;
        } catch (DateTimeParseException e) {
            return null;
        }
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

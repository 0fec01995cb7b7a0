package backend;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * The replacement server's steps after registration: verifyPhone.php (action=send makes a code and
 * "sends" it to the number; action=verify checks it and stores the number on the account) and
 * updateSponsor.php.
 */
final class Onboarding {
    static final long RESEND_AFTER_MS = 60_000;
    static final long CODE_VALID_MS = 10 * 60_000;

    private final SecureRandom random = new SecureRandom();

    JsonObject sendCode(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.error(401, "Sign in again.");
        }
        String phone = call.param("phone").trim();
        String refusal = call.backend.accounts.phoneRefusal(user, phone);
        if (refusal != null) {
            return Backend.Call.error(400, refusal);
        }
        long wait = user.phoneCodeSentAt + RESEND_AFTER_MS - System.currentTimeMillis();
        if (!user.phoneCode.isEmpty() && wait > 0) {
            return Backend.Call.error(429, "Wait " + (wait + 999) / 1000 + " seconds before asking for a new code.");
        }
        user.phoneCode = String.format(Locale.US, "%06d", random.nextInt(1000000));
        user.phoneCodeTo = phone;
        user.phoneCodeSentAt = System.currentTimeMillis();
        System.out.println("SMS to " + phone + ": " + user.phoneCode + " is your verification code.");
        JsonObject json = Backend.Call.ok();
        json.addProperty("msg", "We have sent a code to " + phone + ".");
        return json;
    }

    JsonObject verifyCode(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.error(401, "Sign in again.");
        }
        String phone = call.param("phone").trim();
        boolean expired = System.currentTimeMillis() - user.phoneCodeSentAt > CODE_VALID_MS;
        if (user.phoneCode.isEmpty() || expired || !phone.equals(user.phoneCodeTo)
                || !user.phoneCode.equals(call.param("otp").trim())) {
            return Backend.Call.error(400, "Wrong code. Check the SMS and try again.");
        }
        user.phone = phone;
        user.phoneCode = "";
        JsonObject json = Backend.Call.ok();
        json.addProperty("msg", "Your mobile number is verified.");
        return json;
    }

    /** Sets the account's sponsor, an existing other user, once, and credits the sponsor bonus. */
    JsonObject updateSponsor(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.error(401, "Sign in again.");
        }
        String name = call.param("sponsor").trim().toUpperCase(Locale.ROOT);
        if (name.isEmpty()) {
            return Backend.Call.error(400, "Enter your sponsor's username.");
        }
        if (!user.sponsor.isEmpty()) {
            return Backend.Call.error(400, "You already have a sponsor.");
        }
        Accounts.Account sponsor = call.backend.accounts.byUsername(name);
        if (sponsor == null) {
            return Backend.Call.error(404, "No user has the username " + name + ".");
        }
        if (sponsor == user) {
            return Backend.Call.error(400, "You cannot be your own sponsor.");
        }
        user.sponsor = sponsor.username;
        user.coins += user.sponsorBonus;
        JsonObject json = Backend.Call.ok();
        json.addProperty("msg", user.sponsorBonus + " bonus points are added to your wallet.");
        return json;
    }
}

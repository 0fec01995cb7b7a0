package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The replacement server's sign-in endpoints: login.php (sign in; action=validateKey), register.php
 * and forgot.php.
 */
final class Auth {
    private final Backend backend;

    Auth(Backend backend) {
        this.backend = backend;
    }

    JsonObject login(Backend.Call call) {
        if ("validateKey".equals(call.action())) {
            Accounts.Account account = call.user();
            if (account == null) {
                return Backend.Call.error(401, "Your session has expired. Sign in again.");
            }
            JsonObject json = account.toJson();
            JsonObject data = new JsonObject();
            data.addProperty("email", account.email);
            data.addProperty("key", account.key);
            json.add("data", data);
            return json;
        }
        String username = call.param("username").trim();
        String password = call.param("password");
        if (username.isEmpty() || password.isEmpty()) {
            return Backend.Call.errors("Enter your username and password.");
        }
        Accounts.Account account = backend.accounts.byLogin(username);
        if (account == null || !account.password.equals(password)) {
            return Backend.Call.errors("Wrong username or password.");
        }
        JsonObject json = account.toJson();
        json.addProperty("key", backend.accounts.newKey(account));
        return json;
    }

    JsonObject register(Backend.Call call) {
        String name = call.param("name").trim();
        String email = call.param("email").trim();
        String password = call.param("password");
        List<String> errs = new ArrayList<>();
        if (name.isEmpty()) {
            errs.add("Enter your name.");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errs.add("Enter a valid e-mail address.");
        } else if (backend.accounts.byLogin(email) != null) {
            errs.add("This e-mail address is already registered.");
        }
        if (password.length() < 5) {
            errs.add("The password needs at least 5 characters.");
        }
        if (!"true".equals(call.param("termsAgreement"))) {
            errs.add("Accept the terms to register.");
        }
        if (!errs.isEmpty()) {
            return Backend.Call.errors(errs.toArray(new String[0]));
        }
        Accounts.Account account = backend.accounts.add(name, email, password);
        account.trackId = call.param("trackId");
        JsonObject json = Backend.Call.ok();
        json.addProperty("username", account.username);
        return json;
    }

    JsonObject forgot(Backend.Call call) {
        Accounts.Account account = backend.accounts.byLogin(call.param("email").trim());
        if (account == null) {
            return Backend.Call.errors("No account uses this e-mail address.");
        }
        account.resetToken = UUID.randomUUID().toString();
        JsonObject json = Backend.Call.ok();
        JsonArray msg = new JsonArray();
        msg.add("We have sent a link to reset your password to " + account.email + ".");
        json.add("msg", msg);
        return json;
    }
}

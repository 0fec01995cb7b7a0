package backend;

import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * The replacement server's notification.php: the notice box for a place in the app (notices.json)
 * and push tokens.
 */
final class Notices {

    JsonObject get(Backend.Call call) throws IOException {
        JsonObject notices = Backend.content("notices").getAsJsonObject();
        JsonObject notice = notices.getAsJsonObject(call.param("location"));
        if (call.user() == null || notice == null) {
            return Backend.Call.error(404, "No notice here.");
        }
        JsonObject json = Backend.Call.ok();
        json.add("data", notice);
        return json;
    }

    JsonObject tokenRegister(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null || call.param("token").isEmpty()) {
            return Backend.Call.error(400, "No token.");
        }
        user.pushToken = call.param("token");
        return Backend.Call.ok();
    }
}

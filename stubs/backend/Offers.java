package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The replacement server's offer.php: the offers of a place in the app (offers.json). An offer that
 * asks the user to install an app ("package") is left out once the device reports that package
 * installed; with an offerId (a tournament's task group) only that group's offers are listed.
 */
final class Offers {

    JsonObject offers(Backend.Call call) throws IOException {
        if (call.user() == null) {
            return Backend.Call.error(401, "Sign in again.");
        }
        Set<String> installed = new HashSet<>();
        for (int i = 0; call.params.containsKey("package[" + i + "]"); i++) {
            installed.add(call.param("package[" + i + "]"));
        }
        JsonArray place = Backend.content("offers").getAsJsonObject().getAsJsonArray(call.param("place"));
        JsonArray list = new JsonArray();
        for (JsonElement element : place == null ? new JsonArray() : place) {
            JsonObject offer = element.getAsJsonObject().deepCopy();
            JsonElement pkg = offer.remove("package");
            JsonElement group = offer.remove("group");
            if (pkg != null && installed.contains(pkg.getAsString())) {
                continue;
            }
            if (!call.param("offerId").isEmpty() && (group == null || !group.getAsString().equals(call.param("offerId")))) {
                continue;
            }
            list.add(offer);
        }
        JsonObject data = new JsonObject();
        data.add("offer", list);
        JsonObject json = Backend.Call.ok();
        json.add("data", data);
        return json;
    }
}

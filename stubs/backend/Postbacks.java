package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The replacement server's callback/app.php: the app's postback events (install, register, login,
 * ...), each one it posts kept.
 */
public final class Postbacks {

    /** The recorded events: every field the app posted, in arrival order. */
    public final List<JsonObject> events = new ArrayList<>();

    synchronized JsonObject record(Backend.Call call) {
        if (call.param("eventName").isEmpty() || call.param("deviceId").isEmpty()) {
            return Backend.Call.error(400, "An event needs its name and device.");
        }
        JsonObject recorded = new JsonObject();
        for (Map.Entry<String, String> field : call.params.entrySet()) {
            recorded.addProperty(field.getKey(), field.getValue());
        }
        events.add(recorded);
        return Backend.Call.ok();
    }

    /** How many times EVENT is recorded for the device DEVICEID. */
    public synchronized int count(String deviceId, String event) {
        int n = 0;
        for (JsonObject seen : events) {
            if (seen.get("eventName").getAsString().equals(event) && seen.get("deviceId").getAsString().equals(deviceId)) {
                n++;
            }
        }
        return n;
    }
}

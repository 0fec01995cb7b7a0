package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** callback/app.php: the app's postback events (install, register, login, ...), each kept once per device and trackId. */
public final class Postbacks {

    /** The recorded events: every field the app posted, in arrival order. */
    public final List<JsonObject> events = new ArrayList<>();

    synchronized JsonObject record(Backend.Call call) {
        String event = call.param("eventName");
        if (event.isEmpty() || call.param("deviceId").isEmpty()) {
            return Backend.Call.error(400, "An event needs its name and device.");
        }
        for (JsonObject seen : events) {
            if (seen.get("eventName").getAsString().equals(event)
                    && seen.get("deviceId").getAsString().equals(call.param("deviceId"))
                    && seen.get("trackId").getAsString().equals(call.param("trackId"))) {
                JsonObject json = Backend.Call.ok();
                json.addProperty("msg", "Already recorded.");
                return json;
            }
        }
        JsonObject recorded = new JsonObject();
        recorded.addProperty("trackId", "");
        for (Map.Entry<String, String> field : call.params.entrySet()) {
            recorded.addProperty(field.getKey(), field.getValue());
        }
        events.add(recorded);
        JsonObject json = Backend.Call.ok();
        json.addProperty("msg", "Recorded.");
        return json;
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

package backend;

import com.google.gson.JsonObject;

import java.io.IOException;

/** video.php: the video academy's videos (videos.json) for a signed-in user. */
final class Videos {

    JsonObject list(Backend.Call call) throws IOException {
        if (call.user() == null) {
            return Backend.Call.error(401, "Sign in again.");
        }
        JsonObject json = Backend.Call.ok();
        json.add("data", Backend.content("videos"));
        return json;
    }
}

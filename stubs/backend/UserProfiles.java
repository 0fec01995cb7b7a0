package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * The replacement server's public profiles: userProfile.php (get_profile, follow, update_location,
 * upload_profile) and avatar.php (the preset avatars of avatars.json). Uploaded photos and presets
 * are served back under /media/ at the URLs these endpoints hand out.
 */
final class UserProfiles {
    static final String MEDIA_URL = "https://app-server.example/media/";
    static final int MAX_UPLOAD = 2 * 1024 * 1024;

    /** Image bytes by path under /media/. */
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    /** The preset avatars' URLs, in the order of avatars.json. */
    private final JsonArray presets = new JsonArray();
    private int uploads;

    UserProfiles() throws IOException {
        for (JsonElement preset : Backend.content("avatars").getAsJsonArray()) {
            JsonObject avatar = preset.getAsJsonObject();
            String path = "avatars/" + avatar.get("name").getAsString() + ".png";
            media.put(path, circle(Integer.parseInt(avatar.get("color").getAsString().substring(1), 16)));
            presets.add(MEDIA_URL + path);
        }
    }

    JsonObject getProfile(Backend.Call call) {
        Accounts.Account viewer = call.user();
        if (viewer == null) {
            return Backend.Call.errors("Sign in again.");
        }
        Accounts.Account profile = call.backend.accounts.byUsername(call.param("username"));
        if (profile == null) {
            return Backend.Call.errors("No such user.");
        }
        JsonObject data = new JsonObject();
        data.addProperty("username", profile.username);
        data.addProperty("name", profile.name);
        data.addProperty("avatar", profile.avatar);
        data.addProperty("location", profile.location);
        data.addProperty("dob", dobSeconds(profile.dob));
        data.addProperty("followers", followers(call.backend, profile.username));
        data.addProperty("following", profile.follows.size());
        data.addProperty("earning", profile.balance);
        JsonArray tasks = new JsonArray();
        profile.completedTasks.forEach(tasks::add);
        data.add("task", tasks);
        data.addProperty("isFollowing", viewer.follows.contains(profile.username));
        JsonObject json = Backend.Call.ok();
        json.add("data", data);
        return json;
    }

    /** Follows the profile, or unfollows it when already followed. */
    JsonObject follow(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.errors("Sign in again.");
        }
        Accounts.Account profile = call.backend.accounts.byUsername(call.param("profile"));
        if (profile == null) {
            return Backend.Call.errors("No such user.");
        }
        if (profile == user) {
            return Backend.Call.errors("You can't follow yourself.");
        }
        if (!user.follows.remove(profile.username)) {
            user.follows.add(profile.username);
        }
        return Backend.Call.ok();
    }

    JsonObject updateLocation(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.errors("Sign in again.");
        }
        String city = call.param("city").trim();
        String state = call.param("state").trim();
        String country = call.param("country").trim();
        if (city.isEmpty() && state.isEmpty() && country.isEmpty()) {
            return Backend.Call.errors("No location.");
        }
        StringBuilder place = new StringBuilder();
        for (String part : new String[] {city, state, country}) {
            if (!part.isEmpty()) {
                place.append(place.length() == 0 ? "" : ", ").append(part);
            }
        }
        user.location = place.toString();
        if (country.matches("[A-Za-z]{2}")) {
            user.country = country.toUpperCase(Locale.ROOT);
        }
        return Backend.Call.ok();
    }

    /** Keeps the photo in the multipart field "file", serves it back and makes it the avatar. */
    JsonObject uploadProfile(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.errors("Sign in again.");
        }
        byte[] file = call.files.get("file");
        if (file == null || file.length == 0) {
            return Backend.Call.errors("Choose a photo.");
        }
        if (file.length > MAX_UPLOAD) {
            return Backend.Call.errors("The photo is larger than 2 MB.");
        }
        String type = imageType(file);
        if (type == null) {
            return Backend.Call.errors("The file is not a JPEG or PNG image.");
        }
        String path = "uploads/" + user.username + "-" + (++uploads) + "." + type;
        media.put(path, file);
        user.avatar = MEDIA_URL + path;
        JsonObject json = Backend.Call.ok();
        json.addProperty("data", user.avatar);
        JsonArray msg = new JsonArray();
        msg.add("Your photo is uploaded.");
        json.add("msg", msg);
        return json;
    }

    /** avatar.php?action=list: the preset avatars' URLs. */
    JsonObject avatars(Backend.Call call) {
        if (call.user() == null) {
            return Backend.Call.errors("Sign in again.");
        }
        JsonObject json = Backend.Call.ok();
        json.add("data", presets.deepCopy());
        return json;
    }

    /** GET /media/...: an uploaded photo or a preset avatar. */
    void media(HttpExchange exchange) throws IOException {
        byte[] body = media.get(exchange.getRequestURI().getPath().replaceFirst("^/+media/", ""));
        Backend.send(exchange, body, body != null && body[0] == (byte) 0x89 ? "image/png" : "image/jpeg");
    }

    private int followers(Backend backend, String username) {
        int count = 0;
        for (Accounts.Account account : backend.accounts.all()) {
            if (account.follows.contains(username)) {
                count++;
            }
        }
        return count;
    }

    /** The stored yyyy-MM-dd date of birth in seconds since 1970 (UTC), or 0 when unset. */
    private static long dobSeconds(String dob) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return dob.isEmpty() ? 0 : format.parse(dob).getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    private static String imageType(byte[] file) {
        if (file.length > 3 && file[0] == (byte) 0xFF && file[1] == (byte) 0xD8 && file[2] == (byte) 0xFF) {
            return "jpg";
        }
        if (file.length > 8 && file[0] == (byte) 0x89 && file[1] == 'P' && file[2] == 'N' && file[3] == 'G') {
            return "png";
        }
        return null;
    }

    /** A 96 x 96 PNG of a filled circle in the colour (0xRRGGBB), on a clear background. */
    private static byte[] circle(int rgb) throws IOException {
        int size = 96;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            pixels.write(0);
            for (int x = 0; x < size; x++) {
                double dx = x - size / 2.0 + 0.5, dy = y - size / 2.0 + 0.5;
                boolean inside = dx * dx + dy * dy <= size * size / 4.0;
                pixels.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb, (byte) (inside ? 255 : 0)});
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 6).put(new byte[3]).array());
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            pixels.writeTo(out);
        }
        chunk(png, "IDAT", deflated.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}

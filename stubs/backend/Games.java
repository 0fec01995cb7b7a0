package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The replacement server's page of each game of games.json (which game.php lists) under /games/:
 * its button calls the app's bridge, Android.reward(game, amount), as addReward.php then checks it.
 */
final class Games {

    /** GET /games/NAME.html: the page of the game whose url ends so; upcoming games have none. */
    static void page(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] page = null;
        for (JsonElement entry : Backend.content("games").getAsJsonArray()) {
            JsonObject game = entry.getAsJsonObject();
            if (game.has("reward") && game.get("url").getAsString().endsWith(path)) {
                String title = game.get("title").getAsString();
                page = ("<!DOCTYPE html>\n<html><head><meta name=\"viewport\" content=\"width=device-width\">"
                        + "<title>" + title + "</title></head>\n<body><h1>" + title + "</h1>\n"
                        + "<button id=\"finish\">Finish the level</button>\n<script>\n"
                        + "document.getElementById('finish').onclick = function () { Android.reward("
                        + game.get("title") + ", " + game.get("reward") + "); };\n"
                        + "</script>\n</body></html>\n").getBytes(StandardCharsets.UTF_8);
            }
        }
        Backend.send(exchange, page, "text/html; charset=utf-8");
    }
}

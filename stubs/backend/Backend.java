package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Replacement for the app's backend, which can't be had: a small HTTP server on this machine that
 * keeps its own state (accounts, login keys, profiles, balances) in memory and does the work of
 * each endpoint the app calls. Operator content (quizzes, offers, ...) comes from data files beside
 * it. Starting it sets the backend.url setting, through which RequestManager points the app's
 * .example hosts at it.
 */
public final class Backend {

    /** One endpoint: a .php path, or a path and its action ("/ajax/x.php?action=get"). */
    public interface Endpoint {
        JsonObject handle(Call call) throws Exception;
    }

    private static Backend running;

    public final Accounts accounts = new Accounts();
    public final Postbacks postbacks = new Postbacks();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final HttpServer server;

    private Backend() throws IOException {
        Auth auth = new Auth(this);
        endpoints.put("/ajax/login.php", auth::login);
        endpoints.put("/ajax/register.php", auth::register);
        endpoints.put("/ajax/forgot.php", auth::forgot);
        Onboarding onboarding = new Onboarding();
        endpoints.put("/ajax/verifyPhone.php?action=send", onboarding::sendCode);
        endpoints.put("/ajax/verifyPhone.php?action=verify", onboarding::verifyCode);
        endpoints.put("/ajax/updateSponsor.php", onboarding::updateSponsor);
        endpoints.put("/callback/app.php", postbacks::record);
        Profiles profiles = new Profiles();
        endpoints.put("/ajax/profile.php", profiles::profile);
        endpoints.put("/ajax/profile.php?action=bank", profiles::bank);
        endpoints.put("/ajax/user.php", profiles::user);
        UserProfiles userProfiles = new UserProfiles();
        endpoints.put("/ajax/userProfile.php?action=get_profile", userProfiles::getProfile);
        endpoints.put("/ajax/userProfile.php?action=follow", userProfiles::follow);
        endpoints.put("/ajax/userProfile.php?action=update_location", userProfiles::updateLocation);
        endpoints.put("/ajax/userProfile.php?action=upload_profile", userProfiles::uploadProfile);
        endpoints.put("/ajax/avatar.php?action=list", userProfiles::avatars);
        Contacts contacts = new Contacts();
        endpoints.put("/ajax/SaveContacts.php?action=get", contacts::get);
        endpoints.put("/ajax/SaveContacts.php?action=invite", contacts::invite);
        Notices notices = new Notices();
        endpoints.put("/ajax/notification.php?action=get", notices::get);
        endpoints.put("/ajax/notification.php?action=tokenRegister", notices::tokenRegister);
        Team team = new Team();
        endpoints.put("/ajax/team.php", team::team);
        endpoints.put("/ajax/referrals_new.php", team::direct);
        endpoints.put("/ajax/sponsor.php", team::sponsors);
        Offers offers = new Offers();
        endpoints.put("/ajax/offer.php", offers::offers);
        Tournaments tournaments = new Tournaments();
        endpoints.put("/ajax/tournament.php?action=get", tournaments::get);
        endpoints.put("/ajax/tournament.php?action=participate", tournaments::participate);
        endpoints.put("/ajax/get.php?action=tournamentMarquee", tournaments::marquee);
        ActiveZone activeZone = new ActiveZone();
        endpoints.put("/ajax/activeZone.php?action=get", activeZone::get);
        endpoints.put("/ajax/activeZone.php?action=add", activeZone::add);
        endpoints.put("/ajax/addReward.php", new Rewards()::addReward);
        Tickets tickets = new Tickets();
        endpoints.put("/ajax/ticket.php?action=create", tickets::create);
        endpoints.put("/ajax/ticket.php?action=send", tickets::send);
        endpoints.put("/ajax/ticket.php?action=getTicketData", tickets::getTicketData);
        endpoints.put("/cron/invoice.php", new InvoiceCron()::invoice);
        Wallet wallet = new Wallet();
        endpoints.put("/ajax/invoice.php?action=get", wallet::invoices);
        endpoints.put("/ajax/earnCoinTask.php?action=get", wallet::tasks);
        endpoints.put("/ajax/earnCoinTask.php?action=done", wallet::taskDone);
        endpoints.put("/ajax/walletTicket.php?action=participate", wallet::participate);
        endpoints.put("/ajax/video.php", list("videos"));
        endpoints.put("/ajax/game.php?action=get", list("games"));
        Quizzes quizzes = new Quizzes();
        endpoints.put("/ajax/quiz.php?action=get_all", quizzes::getAll);
        endpoints.put("/ajax/quiz.php?action=buy_heart", quizzes::buyHeart);
        endpoints.put("/ajax/quiz.php?action=use_heart", quizzes::useHeart);
        endpoints.put("/ajax/quiz.php?action=join_quiz", quizzes::joinQuiz);
        endpoints.put("/ajax/quiz.php?action=rank_breakup", quizzes::rankBreakup);
        endpoints.put("/ajax/quiz.php?action=get_questions", quizzes::getQuestions);
        endpoints.put("/ajax/quiz.php?action=submit_answer", quizzes::submitAnswer);
        endpoints.put("/ajax/quiz.php?action=submit_quiz", quizzes::submitQuiz);
        endpoints.put("/ajax/quiz.php?action=leaderboard_tab", quizzes::leaderboardTab);
        endpoints.put("/ajax/quiz.php?action=leaderboard", quizzes::leaderboard);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::serve);
        server.createContext("/media/", userProfiles::media);
        server.createContext("/games/", Games::page);
        // The pictures that the data files name: img/NAME.png beside this class.
        server.createContext("/img/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (InputStream in = Backend.class.getResourceAsStream("img/" + path.substring(path.lastIndexOf('/') + 1))) {
                send(exchange, in == null ? null : in.readAllBytes(), "image/png");
            }
        });
        server.start();
    }

    /**
     * Starts the server once and points the app at it. Each Robolectric sandbox (one per test
     * configuration) loads its own copy of this class and so starts its own server: the app is
     * pointed again at every call, at the server of the calling test's sandbox.
     */
    public static synchronized Backend start() throws IOException {
        if (running == null) {
            running = new Backend();
        }
        System.setProperty("backend.url", "http://localhost:" + running.server.getAddress().getPort());
        return running;
    }

    /** Operator content (quizzes, offers, ...): the data file NAME.json beside this class. */
    public static JsonElement content(String name) throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream(name + ".json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    /** Operator content for a signed-in user: the data file NAME.json as the reply's data. */
    private static Endpoint list(String name) {
        return call -> {
            if (call.user() == null) {
                return Call.error(401, "Sign in again.");
            }
            JsonObject json = Call.ok();
            json.add("data", content(name));
            return json;
        };
    }

    /** A file's bytes, or 404 when there are none. */
    static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, 200, body, type);
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        JsonObject reply;
        int code = 200;
        try {
            Call call = new Call(this, exchange);
            String path = exchange.getRequestURI().toString().split("\\?")[0].replace("//", "/");
            Endpoint endpoint = endpoints.getOrDefault(path + "?action=" + call.action(), endpoints.get(path));
            if (endpoint == null) {
                code = 404;
                reply = Call.error(404, "No such endpoint");
            } else {
                synchronized (this) {
                    reply = endpoint.handle(call);
                }
            }
        } catch (Exception e) {
            code = 500;
            reply = Call.error(500, String.valueOf(e));
        }
        send(exchange, code, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** One request: its query and form fields in one map, uploaded files by field name. */
    public static final class Call {
        public final Backend backend;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();

        Call(Backend backend, HttpExchange exchange) throws IOException {
            this.backend = backend;
            parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
            } else {
                parseQuery(new String(body, StandardCharsets.UTF_8));
            }
        }

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public String action() {
            return param("action");
        }

        /** The signed-in account named by the loginKey field, or null. */
        public Accounts.Account user() {
            return backend.accounts.byKey(param("loginKey"));
        }

        public static JsonObject ok() {
            JsonObject json = new JsonObject();
            json.addProperty("status", 200);
            return json;
        }

        public static JsonObject error(int status, String message) {
            JsonObject json = new JsonObject();
            json.addProperty("status", status);
            json.addProperty("err", message);
            json.addProperty("msg", message);
            return json;
        }

        /** A failure whose messages the app shows one by one from the err array. */
        public static JsonObject errors(String... messages) {
            JsonObject json = new JsonObject();
            json.addProperty("status", 400);
            JsonArray errs = new JsonArray();
            for (String message : messages) {
                errs.add(message);
            }
            json.add("err", errs);
            return json;
        }

        private void parseQuery(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + boundary)) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String head = part.substring(0, split);
                String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                String name = between(head, "name=\"", "\"");
                if (name == null) {
                    continue;
                }
                if (head.contains("filename=\"")) {
                    files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }

        private static String between(String text, String start, String end) {
            int from = text.indexOf(start);
            if (from < 0) {
                return null;
            }
            from += start.length();
            return text.substring(from, text.indexOf(end, from));
        }
    }
}

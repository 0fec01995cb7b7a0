package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The replacement server's quiz.php: the quiz list from quizzes.json, joins that take the entry fee
 * from the coins, the questions with the answers checked against the data and the votes counted,
 * hearts bought and used, and scores and leaderboards computed from what each player submitted.
 */
final class Quizzes {

    /** One player's entry in one quiz. */
    static final class Entry {
        final int id;
        final JsonObject quiz;
        final Accounts.Account user;
        final long joined = now();
        /** questionId -> answerId, in the order answered. */
        final Map<Integer, Integer> answers = new LinkedHashMap<>();
        /** The last answer was wrong and no heart has gone on it yet. */
        boolean needsHeart;
        boolean submitted;
        int score, order;
        long timeTaken;

        Entry(int id, JsonObject quiz, Accounts.Account user) {
            this.id = id;
            this.quiz = quiz;
            this.user = user;
        }

        /** Joined, not submitted, and still within the quiz's time. */
        boolean playing() {
            return !submitted && now() <= joined + quiz.get("duration").getAsInt() + 60;
        }
    }

    private final JsonObject data;
    private final long opened = now();
    private final List<Entry> entries = new ArrayList<>();
    /** answerId -> number of players who picked it. */
    private final Map<Integer, Integer> votes = new HashMap<>();
    private int submissions;

    Quizzes() throws IOException {
        data = Backend.content("quizzes").getAsJsonObject();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static int number(Backend.Call call, String name) {
        try {
            return Integer.parseInt(call.param(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private JsonObject quiz(int quizId) {
        for (JsonElement quiz : data.getAsJsonArray("quizzes")) {
            if (quiz.getAsJsonObject().get("quizId").getAsInt() == quizId) {
                return quiz.getAsJsonObject();
            }
        }
        return null;
    }

    private long expiry(JsonObject quiz) {
        return opened + quiz.get("closesInMinutes").getAsLong() * 60;
    }

    private Entry entry(Accounts.Account user, JsonObject quiz) {
        for (Entry entry : entries) {
            if (entry.user == user && entry.quiz == quiz) {
                return entry;
            }
        }
        return null;
    }

    /** The caller's own entry named by participateId, or null. */
    private Entry entry(Backend.Call call) {
        int id = number(call, "participateId");
        for (Entry entry : entries) {
            if (entry.id == id && entry.user == call.user()) {
                return entry;
            }
        }
        return null;
    }

    private Entry playing(Accounts.Account user) {
        for (Entry entry : entries) {
            if (entry.user == user && entry.playing()) {
                return entry;
            }
        }
        return null;
    }

    private int heartCost() {
        return data.get("heartCost").getAsInt();
    }

    /** The open quizzes in rows by their row label, with the caller's coins, hearts and heart cost. */
    JsonObject getAll(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.error(401, "Sign in again.");
        }
        Map<String, JsonArray> rows = new LinkedHashMap<>();
        for (JsonElement element : data.getAsJsonArray("quizzes")) {
            JsonObject quiz = element.getAsJsonObject();
            if (expiry(quiz) <= now()) {
                continue;
            }
            Entry mine = entry(user, quiz);
            JsonObject card = new JsonObject();
            for (String field : new String[] {"quizId", "title", "thumbnail", "fee", "payout", "payout_type", "duration"}) {
                card.add(field, quiz.get(field));
            }
            card.addProperty("expiry", expiry(quiz));
            card.addProperty("live", true);
            card.addProperty("participant", entries.stream().filter(e -> e.quiz == quiz).count());
            card.addProperty("participateId", mine == null ? 0 : mine.id);
            rows.computeIfAbsent(quiz.get("row").getAsString(), label -> new JsonArray()).add(card);
        }
        JsonArray row = new JsonArray();
        rows.forEach((label, quizzes) -> {
            JsonObject quizRow = new JsonObject();
            quizRow.addProperty("type", "quiz");
            quizRow.addProperty("label", label);
            quizRow.add("data", quizzes);
            row.add(quizRow);
        });
        JsonObject json = Backend.Call.ok();
        json.add("row", row);
        json.addProperty("heartCost", heartCost());
        json.addProperty("coins", user.coins);
        json.addProperty("lifes", user.hearts);
        return json;
    }

    /**
     * Takes the heart cost from the coins for one heart. Bought while a wrong answer waits for a
     * heart in a quiz being played, the heart goes on that answer at once (the play screen moves on
     * without use_heart); otherwise it is added to the hearts.
     */
    JsonObject buyHeart(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.error(401, "Sign in again.");
        }
        if (user.coins < heartCost()) {
            return Backend.Call.error(400, "You need " + (heartCost() - user.coins) + " more coins for a heart.");
        }
        user.coins -= heartCost();
        Entry playing = playing(user);
        if (playing != null && playing.needsHeart) {
            playing.needsHeart = false;
        } else {
            user.hearts++;
        }
        return Backend.Call.ok();
    }

    JsonObject useHeart(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.error(401, "Sign in again.");
        }
        if (user.hearts <= 0) {
            return Backend.Call.error(400, "You have no hearts left.");
        }
        user.hearts--;
        Entry playing = playing(user);
        if (playing != null) {
            playing.needsHeart = false;
        }
        return Backend.Call.ok();
    }

    /** One entry a player and quiz; the fee comes off the coins. data is the participateId. */
    JsonObject joinQuiz(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.errors("Sign in again.");
        }
        JsonObject quiz = quiz(number(call, "quizId"));
        if (quiz == null || expiry(quiz) <= now()) {
            return Backend.Call.errors("This quiz is closed.");
        }
        if (entry(user, quiz) != null) {
            return Backend.Call.errors("You have already joined this quiz.");
        }
        int fee = quiz.get("fee").getAsInt();
        if (user.coins < fee) {
            return Backend.Call.errors("You need " + (fee - user.coins) + " more coins to join this quiz.");
        }
        user.coins -= fee;
        Entry entry = new Entry(entries.size() + 1, quiz, user);
        entries.add(entry);
        JsonObject json = Backend.Call.ok();
        json.addProperty("data", entry.id);
        return json;
    }

    JsonObject rankBreakup(Backend.Call call) {
        JsonObject quiz = quiz(number(call, "quizId"));
        if (call.user() == null || quiz == null) {
            return Backend.Call.error(404, "No such quiz.");
        }
        JsonObject json = Backend.Call.ok();
        json.add("data", quiz.get("rankBreakup"));
        return json;
    }

    /** The questions of the caller's entry, with the answer that counts and the votes so far. */
    JsonObject getQuestions(Backend.Call call) {
        Entry entry = entry(call);
        if (entry == null || entry.submitted) {
            return Backend.Call.error(404, "Join the quiz first.");
        }
        JsonArray questions = new JsonArray();
        for (JsonElement element : entry.quiz.getAsJsonArray("questions")) {
            JsonObject source = element.getAsJsonObject();
            JsonObject question = new JsonObject();
            question.add("questionId", source.get("questionId"));
            question.add("title", source.get("title"));
            question.add("fact", source.get("fact"));
            question.add("correctAnswerId", source.get("correct"));
            JsonArray answers = new JsonArray();
            int total = 0;
            for (JsonElement a : source.getAsJsonArray("answers")) {
                JsonObject answer = a.getAsJsonObject().deepCopy();
                int count = votes.getOrDefault(answer.get("answerId").getAsInt(), 0);
                answer.addProperty("votes", count);
                total += count;
                answers.add(answer);
            }
            question.add("answers", answers);
            question.addProperty("totalVotes", total);
            questions.add(question);
        }
        JsonObject json = Backend.Call.ok();
        json.add("data", questions);
        json.add("heartCost", data.get("heartCost"));
        json.add("adAfterNQuestion", data.get("adAfterNQuestion"));
        return json;
    }

    private static JsonObject question(JsonObject quiz, int questionId) {
        for (JsonElement question : quiz.getAsJsonArray("questions")) {
            if (question.getAsJsonObject().get("questionId").getAsInt() == questionId) {
                return question.getAsJsonObject();
            }
        }
        return null;
    }

    /** One answer a question, checked against the data; the pick is counted in the votes. */
    JsonObject submitAnswer(Backend.Call call) {
        Entry entry = entry(call);
        if (entry == null || entry.submitted) {
            return Backend.Call.error(404, "Join the quiz first.");
        }
        int questionId = number(call, "questionId");
        int answerId = number(call, "answerId");
        JsonObject question = question(entry.quiz, questionId);
        boolean known = false;
        if (question != null) {
            for (JsonElement answer : question.getAsJsonArray("answers")) {
                known |= answer.getAsJsonObject().get("answerId").getAsInt() == answerId;
            }
        }
        if (!known) {
            return Backend.Call.error(400, "No such answer.");
        }
        if (entry.answers.containsKey(questionId)) {
            return Backend.Call.error(400, "This question is already answered.");
        }
        entry.answers.put(questionId, answerId);
        votes.merge(answerId, 1, Integer::sum);
        entry.needsHeart = question.get("correct").getAsInt() != answerId;
        return Backend.Call.ok();
    }

    /**
     * Ends the entry. The score is the points of the questions answered right, plus the seconds
     * left of the quiz's time in the share of questions answered right. data is the score.
     */
    JsonObject submitQuiz(Backend.Call call) {
        Entry entry = entry(call);
        if (entry == null || entry.submitted) {
            return Backend.Call.error(404, "This quiz is already submitted.");
        }
        long duration = entry.quiz.get("duration").getAsLong() * 1000;
        long timeTaken;
        try {
            timeTaken = Math.max(0, Math.min(duration, Long.parseLong(call.param("timeTaken").trim())));
        } catch (NumberFormatException e) {
            timeTaken = duration;
        }
        JsonArray questions = entry.quiz.getAsJsonArray("questions");
        int points = 0, right = 0;
        for (JsonElement element : questions) {
            JsonObject question = element.getAsJsonObject();
            Integer answer = entry.answers.get(question.get("questionId").getAsInt());
            if (answer != null && answer == question.get("correct").getAsInt()) {
                points += question.get("score").getAsInt();
                right++;
            }
        }
        entry.score = points + (int) ((duration - timeTaken) / 1000 * right / questions.size());
        entry.timeTaken = timeTaken;
        entry.needsHeart = false;
        entry.submitted = true;
        entry.order = ++submissions;
        JsonObject json = Backend.Call.ok();
        json.addProperty("data", entry.score);
        return json;
    }

    JsonObject leaderboardTab(Backend.Call call) {
        if (call.user() == null || quiz(number(call, "quizId")) == null) {
            return Backend.Call.error(404, "No such quiz.");
        }
        JsonObject json = Backend.Call.ok();
        json.add("data", data.get("leaderboardTabs"));
        return json;
    }

    /**
     * The submitted entries of a quiz by score, then the shorter time, then who submitted first:
     * "top" the first 50, "around" the five either side of the caller's entry.
     */
    JsonObject leaderboard(Backend.Call call) {
        JsonObject quiz = quiz(number(call, "quizId"));
        if (call.user() == null || quiz == null) {
            return Backend.Call.error(404, "No such quiz.");
        }
        List<Entry> ranked = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.quiz == quiz && entry.submitted) {
                ranked.add(entry);
            }
        }
        ranked.sort(Comparator.comparingInt((Entry e) -> -e.score)
                .thenComparingLong(e -> e.timeTaken)
                .thenComparingInt(e -> e.order));
        int from = 0, to = Math.min(50, ranked.size());
        if ("around".equals(call.param("type"))) {
            int mine = ranked.indexOf(entry(call));
            if (mine < 0) {
                return Backend.Call.error(404, "Play this quiz to see your rank.");
            }
            from = Math.max(0, mine - 5);
            to = Math.min(ranked.size(), mine + 6);
        } else if (!"top".equals(call.param("type"))) {
            return Backend.Call.error(400, "No such leaderboard.");
        }
        JsonArray users = new JsonArray();
        for (int i = from; i < to; i++) {
            Entry entry = ranked.get(i);
            JsonObject user = new JsonObject();
            user.addProperty("position", i + 1);
            user.addProperty("name", entry.user.name);
            user.addProperty("username", entry.user.username);
            user.addProperty("avatar", entry.user.avatar);
            user.addProperty("point", entry.score);
            users.add(user);
        }
        JsonObject json = Backend.Call.ok();
        json.add("data", users);
        return json;
    }
}

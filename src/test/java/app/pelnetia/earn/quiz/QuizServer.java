/*
 * Creates accounts on the backend that Host.start returns and sends form POSTs to the quiz
 * endpoint with an account's login key, returning the parsed JSON reply. signIn also signs the
 * device in and records the username in UserDataStore. player only gives its account a key, so its
 * calls act as another player. play runs a whole entry through these calls, from join to submit.
 */
package app.pelnetia.earn.quiz;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import app.pelnetia.earn.Host;
import app.pelnetia.earn.inc.UserDataStore;
import backend.Accounts;
import backend.Backend;

/**
 * The quiz tests' side of the server: a signed-in account of their own, and quiz.php calls made
 * as another player would. Quiz 2 is left to the leaderboard tests, so its ranking holds only
 * their players.
 */
final class QuizServer {
    /**
     * One counter serves both signIn and player, so every e-mail address made here differs: a
     * first signIn takes 1, and a following player takes 2.
     */
    private static final AtomicInteger players = new AtomicInteger();

    /** A new account, signed in on this device. */
    static Accounts.Account signIn(String name) throws Exception {
        Backend backend = Host.start();
        Accounts.Account account = backend.accounts.add(name, "quiz.player" + players.incrementAndGet() + "@mail.test", "secret1");
        Host.signIn(backend, account);
        // The app's UserDataStore gets the same username, so the app's local data names this
        // account.
        new UserDataStore(RuntimeEnvironment.getApplication()).setUsername(account.username);
        return account;
    }

    /** A new account that is not signed in on this device. */
    static Accounts.Account player(String name) throws Exception {
        Backend backend = Host.start();
        Accounts.Account account = backend.accounts.add(name, "quiz.other" + players.incrementAndGet() + "@mail.test", "secret1");
        // The key lets call act for this account without signing the device in.
        backend.accounts.newKey(account);
        return account;
    }

    /** quiz.php?action=ACTION for the account, with name/value pairs as the form. */
    static JSONObject call(Accounts.Account account, String action, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        // form holds name/value pairs, and an odd count makes form[i + 1] throw. Only the values
        // are URL-encoded: ("quizId", "1", "type", "top") becomes quizId=1&type=top.
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        // The base URL is read on every call, so a test that changes backend.url redirects later
        // calls too. The action and key are added without encoding.
        URL url = new URL(System.getProperty("backend.url") + "/ajax/quiz.php?action=" + action + "&loginKey=" + account.key);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A status of 400 or more reads the error stream, so error replies are parsed as JSON too.
        // Any body that is not a JSON object throws JSONException.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    /** The quiz's card in get_all as the account sees it: the "quiz" extra the list hands on. */
    static String quiz(Accounts.Account account, int quizId) throws Exception {
        // get_all answers with "row" sections, each holding a "data" array of cards. The first
        // card whose quizId matches is returned as its JSON text, and finding none fails the test.
        org.json.JSONArray rows = call(account, "get_all").getJSONArray("row");
        for (int r = 0; r < rows.length(); r++) {
            org.json.JSONArray quizzes = rows.getJSONObject(r).getJSONArray("data");
            for (int i = 0; i < quizzes.length(); i++) {
                if (quizzes.getJSONObject(i).getInt("quizId") == quizId) {
                    return quizzes.getJSONObject(i).toString();
                }
            }
        }
        throw new AssertionError("no quiz " + quizId);
    }

    /** Joins the quiz, answers with the given answer ids in turn and submits: the score. */
    static int play(Accounts.Account account, int quizId, long timeTaken, int... answerIds) throws Exception {
        // The "data" of join_quiz is the entry id that the later calls send as participateId.
        int entry = call(account, "join_quiz", "quizId", String.valueOf(quizId)).getInt("data");
        org.json.JSONArray questions = call(account, "get_questions", "participateId", String.valueOf(entry)).getJSONArray("data");
        // Answers go to the questions in the order get_questions lists them. More answer ids than
        // questions makes getJSONObject throw.
        for (int i = 0; i < answerIds.length; i++) {
            call(account, "submit_answer", "participateId", String.valueOf(entry),
                    "questionId", String.valueOf(questions.getJSONObject(i).getInt("questionId")), "answerId", String.valueOf(answerIds[i]));
        }
        // The submit uses no coins or hearts, and the "data" of its reply is the score.
        return call(account, "submit_quiz", "participateId", String.valueOf(entry), "timeTaken", String.valueOf(timeTaken),
                "coinUsed", "0", "heartUsed", "0").getInt("data");
    }
}

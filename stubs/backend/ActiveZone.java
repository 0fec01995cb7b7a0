package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The replacement server's activeZone.php: the days a user opened the active zone (add, once a day,
 * crediting that day's points as coins) and this month's standing (get): the user's bonus, a tenth
 * of the bonus of the users they sponsored (team bonus), and the points each day of the month is
 * worth.
 */
final class ActiveZone {
    private final Map<String, Set<LocalDate>> days = new HashMap<>();

    /** A week's ramp: 10 points on the 1st, 8th, 15th, ... rising by 5 a day to 40. */
    static int points(LocalDate day) {
        return 10 + 5 * ((day.getDayOfMonth() - 1) % 7);
    }

    private Set<LocalDate> days(Accounts.Account user) {
        return days.computeIfAbsent(user.username, name -> new TreeSet<>());
    }

    private int monthBonus(Accounts.Account user) {
        int bonus = 0;
        for (LocalDate day : days(user)) {
            if (YearMonth.from(day).equals(YearMonth.now())) {
                bonus += points(day);
            }
        }
        return bonus;
    }

    JsonObject get(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.error(401, "Sign in again.");
        }
        int team = 0;
        for (Accounts.Account other : call.backend.accounts.all()) {
            if (user.username.equals(other.sponsor)) {
                team += monthBonus(other);
            }
        }
        int bonus = monthBonus(user);
        JsonArray dailyPoints = new JsonArray();
        YearMonth month = YearMonth.now();
        for (int d = 1; d <= month.lengthOfMonth(); d++) {
            dailyPoints.add(points(month.atDay(d)));
        }
        JsonObject json = Backend.Call.ok();
        json.addProperty("bonus", bonus);
        json.addProperty("teamBonus", team / 10);
        json.addProperty("total", bonus + team / 10);
        json.add("dailyLoginPoints", dailyPoints);
        return json;
    }

    JsonObject add(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.error(401, "Sign in again.");
        }
        LocalDate day;
        try {
            day = LocalDate.parse(call.param("dateTime"));
        } catch (DateTimeParseException e) {
            return Backend.Call.error(400, "No such day.");
        }
        if (day.isAfter(LocalDate.now().plusDays(1))) {
            return Backend.Call.error(400, "That day has not come yet.");
        }
        if (!days(user).add(day)) {
            return Backend.Call.error(409, "This day is already counted.");
        }
        user.coins += points(day);
        JsonObject json = Backend.Call.ok();
        json.addProperty("msg", "+" + points(day) + " coins for opening the active zone today.");
        return json;
    }
}

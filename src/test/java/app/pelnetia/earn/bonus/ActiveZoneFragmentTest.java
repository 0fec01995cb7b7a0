/*
 * Runs MainActivity down to the ActiveZoneFragment inside the game zone's dashboard and checks the
 * daily bonus against points(), the amount the server pays for each day. One test has a teammate
 * log today first, so the player's own first view earns both the day's points and the team share.
 * The other logs yesterday by hand and reads the whole month's grid, one week at a time.
 */
package app.pelnetia.earn.bonus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.pelnetia.earn.Host;
import app.pelnetia.earn.MainActivity;
import app.pelnetia.earn.R;
import app.pelnetia.earn.gamezone.GameZoneFragment;
import app.pelnetia.earn.gamezone.Player;
import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.database.ActivityLogDatabase;
import backend.Accounts;

@RunWith(RobolectricTestRunner.class)
public class ActiveZoneFragmentTest {

    /** The points the server gives each day of the month. */
    static int points(int dayOfMonth) {
        // Points cycle weekly from 10 to 40 in steps of 5: day 1 gives 10, day 7 gives 40, day 8
        // gives 10 again.
        return 10 + 5 * ((dayOfMonth - 1) % 7);
    }

    /** The active zone the game zone's dashboard shows while nothing is logged today. */
    static View activeZone() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the lambda hand back the view it finds.
        View[] zone = new View[1];
        Host.await(() -> {
            // The zone sits two fragment managers deep: the game zone, then its dashboard child,
            // then the dashboard's own children.
            for (Fragment gameZone : activity.getSupportFragmentManager().getFragments()) {
                if (gameZone instanceof GameZoneFragment) {
                    for (Fragment dashboard : gameZone.getChildFragmentManager().getFragments()) {
                        for (Fragment child : dashboard.getChildFragmentManager().getFragments()) {
                            if (child instanceof ActiveZoneFragment) {
                                zone[0] = child.getView();
                            }
                        }
                    }
                }
            }
            return zone[0] != null;
        });
        return zone[0];
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theFirstViewOfTheDayIsLoggedCongratulatedAndCreditedWithTheTeamsBonus() throws Exception {
        Accounts.Account player = Player.signIn();
        LoginSession session = new LoginSession(RuntimeEnvironment.getApplication());
        // The player's key is read now, before the teammate's sign-in can replace the stored
        // login; saveLogin later stores it again with the player's email.
        String playerKey = session.getPrivateKey();
        Accounts.Account teammate = Player.signIn();
        // Naming the player as sponsor is what lets the teammate's day show up in the player's
        // team bonus.
        teammate.sponsor = player.username;
        String today = LocalDate.now().toString();
        new ActivityLogDatabase(RuntimeEnvironment.getApplication()).uploadActivity("view_active_zone", today);
        // The teammate's logged day has reached the server once their coins rise above the
        // starting 100.
        Host.await(() -> teammate.coins > 100);
        session.saveLogin(player.email, playerKey);

        View zone = activeZone();
        Host.await(() -> text(zone, R.id.teamBonusAmount).length() > 0 && player.coins > 100);

        // For day 3: 20 points, so the player's coins become 120 and the team share is 20 / 10 =
        // 2.
        int todays = points(LocalDate.now().getDayOfMonth());
        assertEquals(1, new ActivityLogDatabase(RuntimeEnvironment.getApplication()).countToday());
        assertEquals(100 + todays, player.coins);
        assertEquals(String.valueOf(todays / 10), text(zone, R.id.teamBonusAmount));
        // The log's add and the standing's get leave together: either may reach the server first.
        int bonus = Integer.parseInt(text(zone, R.id.bonusAmount));
        assertTrue(bonus == 0 || bonus == todays);
        // The total is the player's own bonus plus the team share, whichever way the race above
        // went.
        assertEquals(String.valueOf(bonus + todays / 10), text(zone, R.id.totalBonusAmount));

        View congratulation = zone.findViewById(R.id.congratulationContainer);
        assertEquals(View.VISIBLE, congratulation.getVisibility());
        zone.findViewById(R.id.congratulationContinue).performClick();
        assertEquals(View.GONE, congratulation.getVisibility());
    }

    @Test
    public void everyDayOfTheMonthIsOpenedMissedOrNotYetOpenedWithItsPoints() throws Exception {
        // A locale with other digits: the days are still looked up in ASCII ones.
        Locale.setDefault(new Locale("ar", "EG"));
        Player.signIn();
        LocalDate today = LocalDate.now();
        // On the 1st there is no earlier day in the month, so nothing is inserted and no day is
        // expected to be missed.
        if (today.getDayOfMonth() > 1) {
            ContentValues yesterday = new ContentValues();
            yesterday.put("day", today.minusDays(1).toString());
            yesterday.put("activity", "view_active_zone");
            // Inserted straight into the activity table, so yesterday counts as logged without a
            // call to the server.
            new ActivityLogDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("activity", null, yesterday);
        }
        View zone = activeZone();
        Host.await(() -> text(zone, R.id.bonusAmount).length() > 0);

        View prev = zone.findViewById(R.id.prevWeekBtn);
        View next = zone.findViewById(R.id.nextWeekBtn);
        RecyclerView grid = zone.findViewById(R.id.dayRecyclerView);
        // Stepping back until the previous button hides reaches the month's first week, whatever
        // week the zone opens on.
        while (prev.getVisibility() == View.VISIBLE) {
            prev.performClick();
        }
        List<DayAdapter.DayInfo> month = new ArrayList<>(((DayAdapter) grid.getAdapter()).days);
        // Each forward step appends that week's days, so the list stays in day order.
        while (next.getVisibility() == View.VISIBLE) {
            next.performClick();
            month.addAll(((DayAdapter) grid.getAdapter()).days);
        }

        // Every day appears once: 30 entries for a 30-day month.
        assertEquals(today.lengthOfMonth(), month.size());
        for (int day = 1; day <= month.size(); day++) {
            DayAdapter.DayInfo info = month.get(day - 1);
            // Today is opened by this view, yesterday by the row inserted above; earlier days are
            // missed and later ones not opened yet.
            int expected = day == today.getDayOfMonth() || day == today.getDayOfMonth() - 1 ? DayAdapter.DayInfo.OPENED
                    : day < today.getDayOfMonth() ? DayAdapter.DayInfo.MISSED : DayAdapter.DayInfo.NOT_OPENED;
            assertEquals("day " + day, expected, info.getStatus());
            assertEquals("day " + day, points(day), info.getPoints());
        }
    }
}

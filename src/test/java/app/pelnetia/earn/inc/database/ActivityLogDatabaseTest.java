/*
 * Exercises ActivityLogDatabase under Robolectric with a signed-in player. Logging two different
 * activities on one day must leave a single row counted for today and none for an unrelated past
 * date. The same must hold with an Arabic (Egypt) default locale. When backend.url points at a
 * local port where the upload fails, today's count must drop back to zero.
 */
package app.pelnetia.earn.inc.database;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import app.pelnetia.earn.Host;
import app.pelnetia.earn.gamezone.Player;
import backend.Accounts;

@RunWith(RobolectricTestRunner.class)
public class ActivityLogDatabaseTest {

    @Test
    public void keepsOneRowADay() throws Exception {
        Accounts.Account player = Player.signIn();
        ActivityLogDatabase log = new ActivityLogDatabase(RuntimeEnvironment.getApplication());
        assertEquals(0, log.countToday());

        log.logActivity("view_active_zone");
        log.logActivity("another_activity");

        // Polls until the account's coins pass 100, so the counts below are read only once that
        // condition holds, not straight after logging.
        Host.await(() -> player.coins > 100);
        assertEquals(1, log.countToday());
        assertEquals(0, log.countForDay("2001-01-01"));
    }

    @Test
    public void keepsOneRowADayInALocaleWithOtherDigits() throws Exception {
        Locale.setDefault(new Locale("ar", "EG"));
        Accounts.Account player = Player.signIn();
        ActivityLogDatabase log = new ActivityLogDatabase(RuntimeEnvironment.getApplication());

        log.logActivity("view_active_zone");
        log.logActivity("another_activity");

        Host.await(() -> player.coins > 100);
        assertEquals(1, log.countToday());
    }

    @Test
    public void aDayWhoseUploadFailedIsLoggedAgain() throws Exception {
        Player.signIn();
        System.setProperty("backend.url", "http://localhost:9");
        ActivityLogDatabase log = new ActivityLogDatabase(RuntimeEnvironment.getApplication());

        log.logActivity("view_active_zone");

        Host.await(() -> log.countToday() == 0);
    }
}

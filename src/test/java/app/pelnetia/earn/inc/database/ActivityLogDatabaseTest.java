package app.pelnetia.earn.inc.database;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.pelnetia.earn.Host;

@RunWith(RobolectricTestRunner.class)
public class ActivityLogDatabaseTest {

    @Test
    public void keepsOneRowADay() throws Exception {
        Host.start();
        ActivityLogDatabase log = new ActivityLogDatabase(RuntimeEnvironment.getApplication());
        assertEquals(0, log.countToday());

        log.logActivity("view_active_zone");
        log.logActivity("another_activity");

        assertEquals(1, log.countToday());
        assertEquals(0, log.countForDay("2001-01-01"));
    }
}

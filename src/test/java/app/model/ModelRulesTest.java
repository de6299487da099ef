/*
 * Pins the model rules behind the lists and patron checks. Devotions order by sortPriority, then
 * by next occurrence, where a past start date stays in the current year for nine days. Only
 * BUNDLE01 in any case marks a bundle, patron levels run from two to four, and the reminder time
 * defaults to 8:00. The date tests fix Joda's clock and restore it in finally, so later tests see
 * the system clock again.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.AppTest;

/** The rules the devotion lists and the patron checks rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest extends AppTest {

    @Test
    public void devotionsOrderByPriorityThenNextOccurrence() {
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2025, 6, 15, 12, 0).getMillis());
        try {
            Devotion march = devotion("march", 2, new DateTime(2025, 3, 10, 12, 0));
            Devotion july = devotion("july", 2, new DateTime(2025, 7, 1, 12, 0));
            Devotion undated = devotion("undated", 2, null);
            Devotion first = devotion("first", 1, new DateTime(2025, 12, 1, 12, 0));
            Devotion last = devotion("last", 3, new DateTime(2025, 6, 20, 12, 0));
            MasterObject app = (MasterObject) RuntimeEnvironment.getApplication();

            // Ties go to the sooner next occurrence: March is past, so it comes next year, after July.
            List<Devotion> ordered = new ArrayList<>(Arrays.asList(last, march, july, undated, first));
            // Priority 1 puts first ahead of all and priority 3 puts last behind all, whatever
            // their dates. Among priority 2, undated has next occurrence 0 and leads. march's day
            // is more than nine days past, so it moves to next year and falls behind july, which
            // is still ahead this year.
            ordered.sort(new DevotionOrderComparator(app));
            assertEquals(Arrays.asList(first, undated, july, march, last), ordered);

            // By priority alone, ties keeping their order.
            ordered = new ArrayList<>(Arrays.asList(last, march, july, undated, first));
            // PriorityComparator ignores dates, and List.sort is stable, so march, july and
            // undated keep their input order.
            ordered.sort(new PriorityComparator(app));
            assertEquals(Arrays.asList(first, march, july, undated, last), ordered);
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    public void nextOccurrenceStaysThisYearUntilNineDaysHavePassed() {
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2025, 6, 15, 12, 0).getMillis());
        try {
            // The start's year is dropped and its month and day are taken in the current year. The
            // first case is five days back, the second exactly nine days back with the same hour,
            // and both stay this year. The third is ten days back and rolls to next year, and the
            // fourth is later this year.
            assertEquals(new DateTime(2025, 6, 10, 12, 0), nextOccurrence(new DateTime(2024, 6, 10, 12, 0)));
            assertEquals(new DateTime(2025, 6, 6, 12, 0), nextOccurrence(new DateTime(2023, 6, 6, 12, 0)));
            assertEquals(new DateTime(2026, 6, 5, 12, 0), nextOccurrence(new DateTime(2024, 6, 5, 12, 0)));
            assertEquals(new DateTime(2025, 12, 1, 12, 0), nextOccurrence(new DateTime(2024, 12, 1, 12, 0)));
            // Without a start date the next occurrence is 0 millis, which is why undated sorts
            // first among equal priorities.
            assertEquals(0, devotion("undated", 1, null).getNextOccurrenceMillis());
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    public void onlyBundle01IsABundle() {
        Devotion devotion = new Devotion();
        // With no bundle value the devotion is not a bundle, and DEFAULT is not one either.
        assertFalse(devotion.isBundle());
        devotion.put("bundle", "DEFAULT");
        assertFalse(devotion.isBundle());
        devotion.put("bundle", "BUNDLE01");
        assertTrue(devotion.isBundle());
        devotion.put("bundle", "bundle01");
        assertTrue(devotion.isBundle());
    }

    @Test
    public void patronLevelsTwoToFourArePatrons() {
        UserProfile user = new UserProfile();
        // A new profile with no level set is not a patron.
        assertFalse(user.isPatron());
        // Runs past both edges: levels 0, 1 and 5 must fail while 2, 3 and 4 pass.
        for (int level = 0; level <= 5; level++) {
            user.setPatronLevel(level);
            assertEquals("level " + level, level >= 2 && level <= 4, user.isPatron());
        }
    }

    @Test
    public void defaultReminderTimeIsEightUnlessTheUserSetOne() {
        UserProfile user = new UserProfile();
        // With nothing stored the default is 8:00, and a stored string comes back as it is.
        assertEquals("8:00", user.getDefaultReminderTime());
        user.put("defaultReminderTime", "6:45");
        assertEquals("6:45", user.getDefaultReminderTime());
    }

    private static Devotion devotion(String id, int priority, DateTime start) {
        Devotion devotion = new Devotion();
        devotion.setObjectId(id);
        devotion.put("sortPriority", priority);
        // Leaving startDate unset when start is null gives the undated case used above.
        if (start != null) {
            devotion.put("startDate", start.toDate());
        }
        return devotion;
    }

    private static DateTime nextOccurrence(DateTime start) {
        return devotion("d", 1, start).getNextOccurrence();
    }
}

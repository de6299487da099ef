/*
 * Orders devotions by ascending sort priority, then by the earlier next occurrence. Among equal
 * priorities, a devotion with no start date has a next occurrence of 0 and so comes first.
 */
package app.model;

import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject;

import org.joda.time.DateTime;

import java.util.Comparator;

public class DevotionOrderComparator implements Comparator<Devotion> {
    public DevotionOrderComparator(MasterObject masterObject) {
    }

    @Override
    public int compare(Devotion left, Devotion right) {
        if (left.getSortPriority() > right.getSortPriority()) {
            return 1;
        }
        if (left.getSortPriority() < right.getSortPriority()) {
            return -1;
        }
        return new DateTime(left.getNextOccurrenceMillis()).compareTo(new DateTime(right.getNextOccurrenceMillis()));
    }
}

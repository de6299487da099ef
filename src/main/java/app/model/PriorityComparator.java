/*
 * Orders devotions by ascending sort priority alone. Equal priorities compare as 0, so a stable
 * sort keeps their existing order.
 */
package app.model;

import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject;

import java.util.Comparator;

public class PriorityComparator implements Comparator<Devotion> {

    public PriorityComparator(MasterObject masterObject) {
    }

    @Override
    public int compare(Devotion left, Devotion right) {
        if (left.getSortPriority() > right.getSortPriority()) {
            return 1;
        }
        return left.getSortPriority() < right.getSortPriority() ? -1 : 0;
    }
}

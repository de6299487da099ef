/*
 * Orders user devotions from least to most recently updated. It uses explicit branches instead of
 * subtracting the two longs, because their difference could overflow an int return value.
 */
package app.model;

import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject;

import java.util.Comparator;

public class UpdatedAtComparator implements Comparator<UserDevotion> {

    public UpdatedAtComparator(MasterObject masterObject) {
    }

    @Override
    public int compare(UserDevotion o1, UserDevotion o2) {
        long updatedA = o1.getUpdatedAt().getTime();
        long updatedB = o2.getUpdatedAt().getTime();

        if (updatedA < updatedB) {
            return -1;
        } else if (updatedA == updatedB) {
            return 0;
        } else {
            return 1;
        }
    }
}

/*
 * After a new user devotion is saved, refetches devotions and then queries its start record by the
 * saved object id for the creator's context. A failed save is only tracked.
 */
package app.novena.parse;

import shared.util.tasks.callbacks.ParseCallback1;
import com.parse.ParseException;

import app.model.UserDevotion;

public class UserDevotionSaveCallback implements ParseCallback1 {
    public final UserDevotionCreator parent;
    public final UserDevotion userDevotion;

    public UserDevotionSaveCallback(UserDevotionCreator parent, UserDevotion userDevotion) {
        this.parent = parent;
        this.userDevotion = userDevotion;
    }

    @Override
    public void done(Throwable throwable) {
        final ParseException pEx = (ParseException) throwable;
        if (pEx == null) {
            parent.controller.fetchDevotions(false);
            // A new object gets its id only from a successful save, so this call belongs in the
            // success branch.
            parent.controller.fetchNovenaStart(userDevotion.getObjectId(), parent.context);
        } else {
            parent.controller.errorLogger.trackException(pEx);
        }
    }
}

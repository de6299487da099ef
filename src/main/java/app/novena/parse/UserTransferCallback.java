/*
 * Follows the user data transfer after login. A failure is tracked and reported as false; success
 * logs both ids and moves on to loading prayer records from the old user to the new one.
 */
package app.novena.parse;

import shared.util.tasks.callbacks.ParseCallback1;
import com.parse.ParseException;
import com.parse.ParseObject;

import app.model.UserProfile;

public class UserTransferCallback implements ParseCallback1 {
    public final ParseController.TransferLoginCallback transfer;
    public final UserProfile user;

    public UserTransferCallback(ParseController.TransferLoginCallback transfer, UserProfile user) {
        this.transfer = transfer;
        this.user = user;
    }

    @Override
    public void done(Throwable ex) {
        ParseException pEx = (ParseException) ex;
        if (pEx != null) {
            transfer.controller.errorLogger.trackException(pEx);
            transfer.callback.handleResult(false, pEx);
        } else {
            AppLogger.logMessage(ParseController.LOG_TAG, String.format("Transferred user data from %s to %s.", transfer.userId, user.getObjectId()));
            String oldId = transfer.userId;

            // The old user is a pointer built from the stored id only, without fetching its
            // fields.
            UserProfile oldUser = ParseObject.createWithoutData(UserProfile.class, oldId);

            ParseController.loadPrayerRecords(transfer.controller, oldUser, user, transfer.callback);
        }
    }
}

/*
 * Moves a list of user devotions from one profile to another, then continues with the transaction
 * step through controller.loadTransactions. On a query error it tracks the exception, tells the
 * handler false and stops. Otherwise each devotion gets toUser as its userRef and is saved in the
 * background.
 */
package app.novena.parse;

import android.util.Log;

import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

import app.model.UserDevotion;
import app.model.UserProfile;

public class DevotionTransferCallback implements FindCallback<UserDevotion> {

    public final ParseController controller;
    public final ResultHandler callback;
    public final UserProfile toUser;
    public final UserProfile fromUser;

    public DevotionTransferCallback(ParseController controller, ResultHandler callback, UserProfile toUser,
                                    UserProfile fromUser) {
        this.controller = controller;
        this.callback = callback;
        this.toUser = toUser;
        this.fromUser = fromUser;
    }

    @Override
    public void done(List<UserDevotion> userDevotions, ParseException pEx) {
        if (pEx != null) {
            controller.errorLogger.trackException(pEx);
            if (callback != null) {
                callback.handleResult(false, pEx);
            }
        } else {
            if (userDevotions != null) {
                for (UserDevotion ud : userDevotions) {
                    Log.i(ParseController.LOG_TAG, ud.toString());
                    // The userRef is set to toUser; with a null toUser the devotion
                    // is saved without changing its reference.
                    if (toUser != null) {
                        ud.put(UserDevotion.UserDevotionField.userRef.name(), toUser);
                    }
                    // Each save is started and not awaited, so the next step can begin before the
                    // saves finish.
                    ud.saveInBackground();
                }

                AppLogger.logMessage(ParseController.LOG_TAG, "Transferred all user devotions...");
            }
            // This also runs when the list is null, so a null result still moves on to
            // transactions.
            controller.loadTransactions(fromUser, toUser, callback);
        }
    }
}

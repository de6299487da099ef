/*
 * Continues the user data load after a profile fetch. An error is tracked, sent to the handler as
 * false and shown on the main screen. Success hands the stored user to
 * ParseController.refreshNovenas with the same handler.
 */
package app.novena.parse;

import android.util.Log;

import com.parse.GetCallback;
import com.parse.ParseException;

import app.model.UserProfile;

public class UserDataLoadCallback implements GetCallback<UserProfile> {

    public final UserLoadCallback transfer;
    public final UserProfile user;

    public UserDataLoadCallback(UserLoadCallback transfer, UserProfile user) {
        this.transfer = transfer;
        this.user = user;
    }

    @Override
    public void done(UserProfile object, ParseException pEx) {
        if (pEx != null) {
            // On failure the caller hears of the error, and the main screen shows it in place of
            // its loading dialog.
            transfer.controller.errorLogger.trackException(pEx);
            if (transfer.callback != null) {
                transfer.callback.handleResult(false, pEx);
            }
            transfer.controller.showLoadError(pEx);
        } else {

            // The logged count comes from the stored user, not from the fetched object passed in.
            Log.i(ParseController.LOG_TAG, String.format("%d", user.getDaysPrayed()));

            ParseController.refreshNovenas(transfer.controller, user, transfer.callback);
        }
    }
}

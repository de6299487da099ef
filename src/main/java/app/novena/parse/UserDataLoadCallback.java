package app.novena.parse;

import android.util.Log;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import app.model.UserProfile;

/**
 * After the user's data has loaded, refreshes the novenas for that user.
 */
public class UserDataLoadCallback implements GetCallback<UserProfile> {

    public final UserLoadCallback transfer;
    public final UserProfile user;

    public UserDataLoadCallback(UserLoadCallback transfer, UserProfile user) {
        this.transfer = transfer;
        this.user = user;
    }

    @Override
    public void done(UserProfile object, ParseException ex) {
        ParseObject rawUser = (ParseObject) object;
        ParseException pEx = (ParseException) ex;
        if (pEx != null) {
            // On failure the error is only logged and the callback is never invoked.
            transfer.controller.errorLogger.trackException(pEx);
        } else {

            // Logs the days-prayed count from the passed user; the fetched object is not used.
            Log.i("PARSE_CONTROLLER", String.format("%d", user.getDaysPrayed()));

            ParseController.refreshNovenas(transfer.controller, user, transfer.callback);
        }
    }
}

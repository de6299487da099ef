/*
 * After the current user loads, asks the activity's link generator for an invite link for the
 * devotion being shown. InviteLinkCallback receives the result.
 */
package app.praying;

import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Activity;

import app.model.UserProfile;
import app.novena.parse.AppLogger;
import app.novena.parse.ResultHandler;

public final class UserLoadCallback implements ResultHandler {
    public final Praying_Activity activity;

    public UserLoadCallback(Praying_Activity context) {
        this.activity = context;
    }

    @Override
    public final void handleResult(Object obj, Throwable error) {
        UserProfile user = (UserProfile) obj;

        if (user != null && activity.devotion != null) {
            activity.linkGenerator.generateInviteLink(activity, user, activity.devotion, new InviteLinkCallback(activity));
        } else if (error != null) {
            AppLogger.logMessage("PRAYING_ACTIVITY", "Error retrieving user: " + error.getLocalizedMessage());
        } else {
            AppLogger.logMessage("PRAYING_ACTIVITY", "Error retrieving user: User was null");
        }
    }
}

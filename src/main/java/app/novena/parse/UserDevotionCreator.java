/*
 * Creates a user devotion for one devotion id once the user profile is known. It links the user,
 * if any, and the devotion by pointer, sets the starting values and saves in the background.
 * UserDevotionSaveCallback handles the result on the main thread.
 */
package app.novena.parse;

import android.content.Context;

import com.parse.ParseObject;

import app.model.Devotion;
import app.model.UserDevotion;
import app.model.UserProfile;
import shared.util.tasks.callbacks.MainThreadCallbacks;

public class UserDevotionCreator implements ResultHandler {

    public final ParseController controller;
    public final String devotionId;
    public final Context context;

    public UserDevotionCreator(ParseController controller, String devotionId, Context context) {
        this.controller = controller;
        this.devotionId = devotionId;
        this.context = context;
    }

    @Override
    public void handleResult(Object result, Throwable ex) {
        UserProfile user = (UserProfile) result;

        // createWithoutData yields a pointer holding only the id, so nothing is fetched here.
        Devotion devotion = ParseObject.createWithoutData(Devotion.class, devotionId);

        UserDevotion userDevotion = new UserDevotion();
        if (user != null) {
            userDevotion.put(UserDevotion.UserDevotionField.userRef.name(), user);
        }

        // This starts at 0; DevotionProgressUpdater later stores the day index plus one.
        userDevotion.setLastPrayedDay(0);
        userDevotion.put(UserDevotion.UserDevotionField.intention.name(), "");
        userDevotion.put(UserDevotion.UserDevotionField.devotionRef.name(), devotion);

        UserDevotionSaveCallback saveCallback = new UserDevotionSaveCallback(this, userDevotion);
        MainThreadCallbacks.callbackOnMainThreadAsync(userDevotion.saveInBackground(), saveCallback);
    }
}

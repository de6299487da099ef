/*
 * Once the user profile is available, adds one to its daysPrayed counter, and to novenasPrayed
 * when countNovena is set, then saves it. IncrementCallback receives the save result on the main
 * thread.
 */
package app.novena.parse;

import com.parse.ParseObject;

import app.model.UserProfile;
import shared.util.tasks.callbacks.MainThreadCallbacks;

public class PrayedCountIncrementer implements ResultHandler {

    public final ParseController controller;
    public final boolean countNovena;

    public PrayedCountIncrementer(ParseController controller, boolean countNovena) {
        this.controller = controller;
        this.countNovena = countNovena;
    }

    @Override
    public void handleResult(Object user, Throwable throwable) {
        // The user must be non-null here, otherwise increment throws.
        final ParseObject object = (UserProfile) user;

        // Parse applies increments on the server at save time, so concurrent updates add up rather
        // than overwrite.
        object.increment("daysPrayed");

        if (countNovena) {
            object.increment("novenasPrayed");
        }

        IncrementCallback callback = new IncrementCallback(this);
        MainThreadCallbacks.callbackOnMainThreadAsync(object.saveInBackground(), callback);
    }
}

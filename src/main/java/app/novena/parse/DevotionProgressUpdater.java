/*
 * Records progress on one fetched user devotion. It stores the next day number, can stamp start
 * and finish dates, and saves in the background. ProgressClearCallback then gets the save result
 * on the main thread. A fetch error is only tracked.
 */
package app.novena.parse;

import com.parse.GetCallback;
import com.parse.ParseObject;
import com.parse.ParseException;

import java.util.Date;

import app.model.UserDevotion;
import shared.util.tasks.callbacks.MainThreadCallbacks;

public class DevotionProgressUpdater implements GetCallback<ParseObject> {

    public final ParseController controller;
    public final int dayIndex;
    public final boolean markStarted;
    public final boolean markFinished;

    public DevotionProgressUpdater(ParseController controller,final int dayIndex,
                            final boolean markStarted,
                            final boolean markFinished) {
        this.controller = controller;
        this.dayIndex = dayIndex;
        this.markStarted = markStarted;
        this.markFinished = markFinished;
    }

    @Override
    public void done(ParseObject userDevotion, ParseException pEx) {
        UserDevotion object = (UserDevotion) userDevotion;
        // With no error but a null object, nothing is saved or reported.
        if (pEx == null && object != null) {

            // The stored value is one past the zero-based index, so praying day index 2 stores 3.
            object.setLastPrayedDay(dayIndex+1);

            if (markStarted) {
                object.put(UserDevotion.UserDevotionField.startedAt.name(), new Date());
            }

            if (markFinished) {
                object.put(UserDevotion.UserDevotionField.finishedAt.name(), new Date());
            }

            ProgressClearCallback callback = new ProgressClearCallback(this);
            MainThreadCallbacks.callbackOnMainThreadAsync(object.saveInBackground(), callback);
        } else if (pEx != null) {
            controller.errorLogger.trackException(pEx);
        }
    }
}

/*
 * Completes a user save. Failure is tracked and reported as false with the error; success first
 * reschedules the reminder alarm and then reports true.
 */
package app.novena.parse;

import shared.util.tasks.callbacks.ParseCallback1;
import com.parse.ParseException;

import app.reminders.ReminderAlarmScheduler;

public final class SaveUserCallback implements ParseCallback1 {
    public final ParseController controller;
    /**
     * Both branches call it without a null check, so it must be non-null.
     */
    public final ResultHandler callback;

    @Override
    public final void done(Throwable error) {
        ParseException e = (ParseException) error;
        if (e != null) {
            controller.errorLogger.trackException(e);
            callback.handleResult(false, e);
        } else {
            ReminderAlarmScheduler.scheduleReminder(controller.context);
            callback.handleResult(true, null);
        }
    }

    public SaveUserCallback(ParseController controller, ResultHandler callback) {
        this.controller = controller;
        this.callback = callback;
    }
}

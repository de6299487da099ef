/*
 * Runs after a devotion progress save. A Parse error is tracked, and in both outcomes the
 * devotions are refetched and the reminder alarm is rescheduled for the controller's context.
 */
package app.novena.parse;

import shared.util.tasks.callbacks.ParseCallback1;
import com.parse.ParseException;

import app.reminders.ReminderAlarmScheduler;

public class ProgressClearCallback implements ParseCallback1 {
    public final DevotionProgressUpdater parent;

    public ProgressClearCallback(DevotionProgressUpdater parent) {
        this.parent = parent;
    }

    @Override
    public void done(Throwable throwable) {
        final ParseException pEx = (ParseException) throwable;
        if (pEx != null) {
            parent.controller.errorLogger.trackException(pEx);
        }
        parent.controller.fetchDevotions(false);
        ReminderAlarmScheduler.scheduleReminder(parent.controller.context);
    }
}

/*
 * Connects a user load to reminder scheduling on the praying screen. ReminderAlarmScheduler
 * combines the user, the screen's user devotion and devotion, and a time of day into a reminder
 * time. That time is stored on the user devotion, which is then saved through the application
 * object.
 */
package app.praying;

import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject;
import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Activity;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

import app.model.UserProfile;
import app.novena.parse.ResultHandler;
import app.reminders.ReminderAlarmScheduler;

/**
 * Callback after the current user loads; it recomputes the reminder time at the given time of day,
 * then saves it.
 */
public final class PrayingSaveCallback implements ResultHandler {
    public final Praying_Activity activity;
    public final ReminderAlarmScheduler scheduler;
    public final LocalTime timeOfDay;

    public PrayingSaveCallback(Praying_Activity activity, ReminderAlarmScheduler scheduler, LocalTime timeOfDay) {
        this.activity = activity;
        this.scheduler = scheduler;
        this.timeOfDay = timeOfDay;
    }

    @Override
    public final void handleResult(Object obj, Throwable error) {
        UserProfile user = (UserProfile) obj;

        // Nothing is computed or saved unless the user, the user devotion and the devotion are all
        // present.
        if (!(user == null || activity.userDevotion == null || activity.devotion == null)) {
            MasterObject app = (MasterObject) activity.getApplicationContext();
            DateTime reminderTime = scheduler.computeReminderTime(user, activity.userDevotion, activity.devotion, timeOfDay);
            // The setter ignores a null reminder time, in which case the previously stored
            // reminder is saved unchanged.
            activity.userDevotion.setReminderDateTime(reminderTime);
            app.saveUserDevotion(activity.userDevotion);
        }
    }
}

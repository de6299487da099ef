package app.praying;

import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject;
import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Activity;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

import app.model.UserProfile;
import app.novena.parse.ResultHandler;
import app.reminders.ReminderAlarmScheduler;

/**
 * Callback after the current user loads; it recomputes the reminder time in the given time zone,
 * then saves it.
 */
public final class PrayingSaveCallback implements ResultHandler {
    public final Praying_Activity activity;
    public final ReminderAlarmScheduler devotionHelper;
    public final LocalTime timeZone;

    public PrayingSaveCallback(Praying_Activity context, ReminderAlarmScheduler helper, LocalTime tz) {
        this.activity = context;
        this.devotionHelper = helper;
        this.timeZone = tz;
    }

    @Override
    public final void handleResult(Object obj, Throwable error) {
        Praying_Activity activity = this.activity;
        ReminderAlarmScheduler helper = this.devotionHelper;
        LocalTime timeZone = this.timeZone;

        UserProfile user = (UserProfile) obj;

        // The reminder is computed and saved only when the user, the user devotion and the
        // devotion are all present. Otherwise the callback does nothing.
        if (!(user == null || activity.userDevotion == null || activity.devotion == null)) {
            // The application context is cast to MasterObject, so the app must be configured with
            // that application class.
            MasterObject app = (MasterObject) activity.getApplicationContext();
            DateTime reminderTime = helper.computeReminderTime(user, activity.userDevotion, activity.devotion, timeZone);
            activity.userDevotion.setReminderDateTime(reminderTime);
            app.saveUserDevotion(activity.userDevotion);
        }
    }
}

/*
 * Runs startup checks once the current user profile has loaded, choosing between the newsletter
 * screen and normal startup. The newsletter path replaces the main activity and skips every later
 * step. Otherwise sync starts, the reminder alarm is reset and the notification channel is
 * created.
 */
package app.mainmenu

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.model.UserProfile
import app.novena.parse.NewUserPrefs
import app.novena.parse.ResultHandler
import app.reminders.ReminderAlarmScheduler
import app.reminders.ReminderNotifications
import com.jalberel.praythecatholicnovenaapp.MyUtilz.AlarmReceiver
import com.jalberel.praythecatholicnovenaapp.Main_ViewPager.Main_Activity
import com.jalberel.praythecatholicnovenaapp.Newsletter.NewsletterActivity
import com.jalberel.praythecatholicnovenaapp.R
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class StartupCheckCallback(private val activity: Main_Activity,
                           private val newUserPrefs: NewUserPrefs) : ResultHandler<Any?> {

    override fun handleResult(result: Any?, error: Throwable?) {

        // A null result counts as not subscribed below.
        val userProfile = result as UserProfile?
        //Show the newsletter prompt again once the last prompt is more than 30 days old
        val lastPromptTime = activity.getSharedPreferences("PRAY", Context.MODE_PRIVATE)
            .getLong("NewsletterLastPromptDateKey", 0)

        // With no saved time, the default 0 is the epoch, which is always older than 30 days, so a
        // first launch prompts unless the user is subscribed. A prompt from 31 days ago prompts
        // again; one from 29 days ago does not.
        val lastPrompted = DateTime(lastPromptTime, DateTimeZone.UTC)
        val daysAgo30 = DateTime.now(DateTimeZone.UTC).minusDays(30)

        val shouldPromptUser = lastPrompted.isBefore(daysAgo30)

        val isEmailSubscribed = userProfile?.getBoolean(UserProfile.UserProfileField.emailSubscribed.name) ?: false

        if (shouldPromptUser && !isEmailSubscribed) {
            val intent = Intent(activity.applicationContext, NewsletterActivity::class.java)
            activity.startActivity(intent)
            activity.finish()
            return
        }

        activity.syncManager.onAppStart(activity)

        val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmIntent = PendingIntent.getBroadcast(activity,
                activity.resources.getInteger(R.integer.alarm_key),
                Intent(activity, AlarmReceiver::class.java), 0)
        // Cancels any alarm set with an equal PendingIntent (same request code and AlarmReceiver
        // target) before the reminder is scheduled again.
        alarmManager.cancel(alarmIntent)

        ReminderAlarmScheduler.scheduleReminder(activity)

        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        notificationManager?.let {
            ReminderNotifications.createNotificationChannel(it, "announcements_01")
        }
    }

}

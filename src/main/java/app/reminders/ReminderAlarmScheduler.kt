/*
 * Works out when a devotion's daily reminder should fire, builds the broadcast intent that
 * NovenaAlarmReceiver gets for it, and queues the background job that does the rescheduling.
 * computeReminderTime and createNovenaPendingIntent share no state beyond the context and can be
 * called in any order. The pending intent is keyed by a data Uri holding the devotion's objectId
 * and request code 635. Code that cancels this alarm must build an intent with the same Uri and
 * request code. WorkEnqueuer keeps a single tagged ReminderAlarmJob queued, gated on network
 * connectivity.
 */
package app.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.model.Devotion
import app.model.UserDevotion
import app.model.UserProfile
import app.util.toLocalTime
import com.jalberel.praythecatholicnovenaapp.Managers.Reminders.NovenaAlarmReceiver
import com.jalberel.praythecatholicnovenaapp.Managers.Reminders.ReminderAlarmJob
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.LocalTime

class ReminderAlarmScheduler(val context: Context) {
    companion object {
        @JvmStatic
        fun scheduleReminder(context: Context) {
            // Passing nulls means the job gets no input data, because input data is set only when
            // both values are non-blank.
            WorkEnqueuer.enqueue(context, null, null)
        }
    }

    @JvmField var alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    fun computeReminderTime(user: UserProfile, userDevotion: UserDevotion, devotion: Devotion, timeOfDayOverride: LocalTime?): DateTime {
        val now = DateTime()

        // Either passed in or taken from UD
        val timeOfDay = timeOfDayOverride
                ?: userDevotion.reminderDateTime?.toLocalTime()
                ?: user.defaultReminderTime.toLocalTime()

        val dateTime = when {
            // Started UD: today, or tomorrow if today's reminder time has already passed
            userDevotion.isStarted -> {
                val today = now.toLocalDate()

                // Example: with a 08:00 reminder and now at 09:30, the date becomes tomorrow; at
                // 07:00 it stays today.
                if (timeOfDay < now.toLocalTime()) today.plusDays(1) else today
            }
            else -> {
                // Start date moved into the current year, at the reminder time of day
                val startDay = LocalDate(devotion.startDate).let { started ->
                    DateTime().withDate(started.withYear(now.year)).withTime(timeOfDay).let {
                        // Example: a devotion starting 5 March, checked on 1 June, gives 5 March
                        // this year, which is past, so the result is 6 March of this year.
                        if (it.isBefore(now)) {
                            it.plusDays(1).toLocalDate()
                        } else it.toLocalDate()
                    }
                }

                startDay
            }
        }

        // The LocalDate is joined with the time of day in the device's default time zone.
        return dateTime.toDateTime(timeOfDay)
    }

    /** Builds *idempotent* pending intent for a devotion.  */
    fun createNovenaPendingIntent(userDevotion: UserDevotion): PendingIntent {
        val objectId = userDevotion.objectId

        val novenaName = userDevotion.devotion?.title
        val numDaysPrayed = userDevotion.lastPrayedDay

        val reminderIntent = Intent(context, NovenaAlarmReceiver::class.java)
        val dataUri = Uri.parse("prayCatholicNovenas://$objectId")
        reminderIntent.data = dataUri
        reminderIntent.putExtra(NovenaAlarmReceiver.AlarmExtras.NOVENA_NAME, novenaName)
        reminderIntent.putExtra(NovenaAlarmReceiver.AlarmExtras.NOVENA_NUM_DAYS_PRAYED, numDaysPrayed)
        reminderIntent.putExtra(NovenaAlarmReceiver.AlarmExtras.NOVENA_OBJECT_ID, objectId)
        reminderIntent.putExtra(NovenaAlarmReceiver.AlarmExtras.NOTIFICATION_TYPE, NovenaAlarmReceiver.NovenaUserReminder.DAILY)

        // FLAG_CANCEL_CURRENT replaces an earlier intent with the same data Uri, so extras such as
        // the days prayed are refreshed.
        return PendingIntent.getBroadcast(context, 635, reminderIntent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    object WorkEnqueuer {
        /** Replaces any queued reminder job with a new one that runs once the network is connected. */
        @JvmStatic
        fun enqueue(context: Context?, objectId: String?, initialTime: String?) {
            // Without a context nothing is cancelled or queued.
            if (context == null) {
                return
            }
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

            val builder = OneTimeWorkRequest.Builder(ReminderAlarmJob::class.java)
            // Input data only when both values are present
            if (!objectId.isNullOrBlank() && !initialTime.isNullOrBlank()) {
                builder.setInputData(workDataOf(
                        "reminder_alarm_job_obj_id" to objectId,
                        "reminder_alarm_job_initial_time" to initialTime))
            }
            builder.addTag("reminder_alarm_job_tag")
            builder.setConstraints(constraints)
            val request = builder.build()

            WorkManager.getInstance(context).apply {
                // Cancelling by tag first leaves only the new request queued under this tag.
                cancelAllWorkByTag("reminder_alarm_job_tag")
                enqueue(request)
            }
        }
    }
}

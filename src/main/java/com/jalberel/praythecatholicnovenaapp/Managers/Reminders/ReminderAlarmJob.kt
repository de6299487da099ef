/*
 * Rebuilds the daily reminder alarms for the signed-in user's novenas in a background worker. It
 * loads up to 50 of the user's UserDevotion records, newest first, and cancels each record's
 * alarm. For each unfinished record, it computes a reminder time, stores it on the record, saves
 * the record and sets a daily repeating alarm. The input data can name one novena and a new time,
 * and only that novena gets the new time.
 */
package com.jalberel.praythecatholicnovenaapp.Managers.Reminders

import android.app.AlarmManager
import android.content.Context

import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

import app.model.Devotion
import app.model.UserDevotion
import app.model.UserProfile
import app.reminders.ReminderAlarmScheduler
import app.util.TimeUtils

import com.parse.ParseException
import com.parse.ParseQuery

import org.joda.time.LocalTime

/**
 * Resets the daily reminder alarms of the current user's unfinished novenas.
 */
class ReminderAlarmJob(private val appContext: Context,
                       private val workerParams: WorkerParameters)
    : Worker(appContext, workerParams) {

    /**
     * Null when the work was enqueued without a novena, as at boot; lazy, so the input data is
     * read once.
     */
    private val objectIdLazy: String? by lazy {
        this.workerParams.inputData.getString("reminder_alarm_job_obj_id")
    }
    private val initialTimeLazy: String? by lazy {
        this.workerParams.inputData.getString("reminder_alarm_job_initial_time")
    }

    @Throws(ParseException::class)
    override fun doWork(): ListenableWorker.Result {
        // Without a signed-in user there is nothing to schedule, and the job reports failure
        // rather than retry.
        val currentUser = UserProfile.getCurrent() ?: return ListenableWorker.Result.failure()

        val devotions: List<UserDevotion>? = try {
            val query = ParseQuery(UserDevotion::class.java)
            query.whereEqualTo("userRef", currentUser)
            query.addDescendingOrder("createdAt")
            query.include("devotionRef")
            // Only the 50 newest records are reset; older records keep whatever alarm they already
            // had.
            query.setLimit(50)
            query.find()
        } catch (e: ParseException) {
            // A failed query asks WorkManager to run the job again later.
            return ListenableWorker.Result.retry()
        }

        devotions?.let {
            if (it.isEmpty())
                return ListenableWorker.Result.success()

            val scheduler =
                ReminderAlarmScheduler(this.appContext)

            for (userDev in it) {
                // The cancel comes before the finished check, so a finished novena loses its alarm
                // and gets no new one.
                scheduler.alarmManager.cancel(
                    scheduler.createNovenaPendingIntent(userDev))
                if (userDev.finishedAt != null) {
                    continue
                }

                val objectId = this.objectIdLazy
                val initialTime = this.initialTimeLazy
                // Only the novena whose time was just picked gets the new time
                val datePickerTime: LocalTime? =
                    if (!objectId.isNullOrBlank() && userDev.objectId == objectId
                        && !initialTime.isNullOrBlank())
                        // Example: input id "abc" with time "07:30" gives 07:30 for record abc and
                        // null for every other record.
                        TimeUtils.parseLocalTime(initialTime) else null

                val devotion: Devotion = userDev.devotion
                if (userDev.objectId == null) {
                    continue
                }
                val pendingIntent = scheduler.createNovenaPendingIntent(userDev)

                val reminderTime = scheduler.computeReminderTime(
                    currentUser, userDev, devotion, datePickerTime)
                userDev.reminderDateTime = reminderTime

                // save() is synchronous, and a ParseException from it leaves doWork instead of
                // returning a result.
                userDev.save()

                // Repeats once a day from the computed time, using a pending intent built the same
                // way as the one cancelled at the top of the loop.
                scheduler.alarmManager.setRepeating(
                    AlarmManager.RTC, reminderTime.millis, AlarmManager.INTERVAL_DAY, pendingIntent)
            }
        } ?: return ListenableWorker.Result.success()

        return ListenableWorker.Result.success()
    }
}

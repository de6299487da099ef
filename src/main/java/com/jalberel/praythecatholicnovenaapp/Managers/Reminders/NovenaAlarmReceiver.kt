/*
 * Handles alarm broadcasts for a novena's daily reminder. A broadcast typed DAILY posts a
 * notification that opens the novena and offers a snooze action. A broadcast typed SNOOZE
 * schedules a DAILY broadcast back to this same receiver two hours later and removes the posted
 * reminder. Both paths need the novena name and object id extras and do nothing without them, so
 * each reschedule copies all four extras forward.
 */
package com.jalberel.praythecatholicnovenaapp.Managers.Reminders

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.app.NotificationCompat

import com.jalberel.praythecatholicnovenaapp.R

import app.reminders.ReminderNotifications

import org.joda.time.DateTime

class NovenaAlarmReceiver : BroadcastReceiver() {
    /**
     * Keys for the intent extras this receiver reads and writes.
     */
    object AlarmExtras {
        const val NOVENA_NAME = "pray_extra_novena_name"
        const val NOVENA_OBJECT_ID = "pray_extra_novena_object_id"
        const val NOVENA_NUM_DAYS_PRAYED = "pray_extra_novena_num_days_prayed"
        const val NOTIFICATION_TYPE = "pray_extra_notification_type"
    }

    /**
     * Values of the NOTIFICATION_TYPE extra; any other value, or no type at all, makes onReceive
     * do nothing.
     */
    object NovenaUserReminder {
        const val SNOOZE = "pray_extra_notification_type_snoozed_daily_reminder"
        const val DAILY = "pray_extra_notification_type_daily_reminder"
    }

    override fun onReceive(context: Context?, intent: Intent?) {

        if (context == null || intent == null) return

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager? ?: return
        // The extra holds a single string, so at most one of the two flags is true.
        val isDailyNotification = (intent.hasExtra(AlarmExtras.NOTIFICATION_TYPE)
                && NovenaUserReminder.DAILY ==
                intent.getStringExtra(AlarmExtras.NOTIFICATION_TYPE))
        val isSnoozeNotification = (intent.hasExtra(AlarmExtras.NOTIFICATION_TYPE)
                && NovenaUserReminder.SNOOZE ==
                intent.getStringExtra(AlarmExtras.NOTIFICATION_TYPE))

        if (isDailyNotification || isSnoozeNotification) {
            val helper = ReminderNotifications
            // The channel is created before any notification is built, and its id must equal the
            // one given to NotificationCompat.Builder below.
            helper.createNotificationChannel(
                    notificationManager,
                    "daily_prayers_01")

            val novenaName = intent.getStringExtra(AlarmExtras.NOVENA_NAME)
            // A missing count reads as 0.
            val numDaysPrayed = intent.getIntExtra(AlarmExtras.NOVENA_NUM_DAYS_PRAYED, 0)
            val novenaObjectId = intent.getStringExtra(AlarmExtras.NOVENA_OBJECT_ID)

            if (novenaName != null && novenaObjectId != null) {
                if (isDailyNotification) {
                    // The message names the day to pray next: with 2 days prayed, the format
                    // receives 3.
                    val reminderText =
                            context.getString(R.string.prayer_push_notification_daily_message,
                                    numDaysPrayed + 1, novenaName)
                    val pendingIntent = helper.createMainActivityPendingIntent(
                            context, novenaObjectId)

                    val notification = NotificationCompat.Builder(
                            context, "daily_prayers_01")

                    notification.setContentTitle(
                            context.getString(R.string.prayer_notification_title))
                    notification.setContentText(reminderText)
                    notification.setContentIntent(pendingIntent)
                    helper.applyNotificationDefaults(notification, context)

                    // The snooze action carries the same id, name and count, so the later SNOOZE
                    // broadcast can rebuild this reminder.
                    val snoozePendingIntent = helper.createSnoozePendingIntent(
                            context, novenaObjectId, novenaName, numDaysPrayed)

                    val snoozeString =
                            context.getString(R.string.prayer_push_notification_snooze)
                    notification.addAction(NotificationCompat.Action(
                            R.drawable.ic_snooze, snoozeString, snoozePendingIntent))

                    // The tag and id together identify this notification, and the snooze branch
                    // cancels with the same pair, so changing either here breaks that removal.
                    notificationManager.notify(novenaObjectId, 85024,
                            notification.build()
                    )
                } else if (isSnoozeNotification) {
                    val alarmManager =
                            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

                    val notificationIntent = Intent(context, NovenaAlarmReceiver::class.java)
                    // The data URI differs per novena, and Intent matching compares data, so each
                    // novena gets its own PendingIntent and alarm instead of sharing one.
                    notificationIntent.data = Uri.parse("prayCatholicNovenas://$novenaObjectId")

                    notificationIntent.putExtra(AlarmExtras.NOVENA_NAME, novenaName)
                    notificationIntent.putExtra(AlarmExtras.NOVENA_NUM_DAYS_PRAYED, numDaysPrayed)
                    notificationIntent.putExtra(AlarmExtras.NOVENA_OBJECT_ID, novenaObjectId)
                    // Typed DAILY, so the rescheduled broadcast re-enters the first branch and
                    // posts the reminder again.
                    notificationIntent.putExtra(AlarmExtras.NOTIFICATION_TYPE,
                            NovenaUserReminder.DAILY)

                    // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request
                    // code and data, so snoozing a novena again replaces its previous snooze.
                    val alarmIntent = PendingIntent.getBroadcast(
                        context,
                        635,
                        notificationIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                    )

                    // RTC does not wake the device, so the reminder arrives two hours from now or
                    // at the first wake after that.
                    val reminderTime: DateTime = DateTime.now().plusHours(2)
                    alarmManager.set(AlarmManager.RTC, reminderTime.millis, alarmIntent)
                    // Removes the posted reminder that the user snoozed.
                    notificationManager.cancel(novenaObjectId, 85024)
                }
            }
        }
    }
}

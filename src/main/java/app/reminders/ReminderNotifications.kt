package app.reminders

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import com.jalberel.praythecatholicnovenaapp.Main_ViewPager.Main_Activity
import com.jalberel.praythecatholicnovenaapp.Managers.Reminders.NovenaAlarmReceiver
import com.jalberel.praythecatholicnovenaapp.R

class ReminderNotifications {
    companion object NotificationHelper {
        /** Saves configuration ("DEFAULTS") like the small icon to the notification received.  */
        fun applyNotificationDefaults(builder: NotificationCompat.Builder, context: Context) {
            // A small icon is required; a notification built without one is rejected.
            builder.setSmallIcon(R.drawable.ic_notification_icon)
            val resources = context.resources
            // The two-argument getColor only exists from API 23; older versions use the deprecated
            // one-argument form.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                builder.setColor(resources.getColor(R.color.colorPrimary, null /* theme */))
            } else {
                builder.setColor(resources.getColor(R.color.colorPrimary))
            }
            // Short vibration pattern
            builder.setVibrate(longArrayOf(200, 200))
            // Auto cancel dismisses the notification when the user taps it.
            builder
                    // set auto cancel to true
                    .setAutoCancel(true)
        }

        /**
         * Builds the pending intent that opens the main activity, optionally at a novena.
         */
        fun createMainActivityPendingIntent(context: Context, novenaId: String?): PendingIntent? {
            val taskStackBuilder = TaskStackBuilder.create(context)

            // The parent stack comes from the manifest, so Back from the opened activity follows
            // the declared hierarchy.
            taskStackBuilder.addParentStack(Main_Activity::class.java)

            val novenaIntent = Intent(context, Main_Activity::class.java)
            if (novenaId != null) {
                novenaIntent.putExtra("extra_main_activity_launch_to_novena", novenaId)
            }
            taskStackBuilder.addNextIntent(novenaIntent)

            // A request code from the novena id gives each novena its own pending intent, so a
            // later call updates only the same novena's extra (0 for a push, which has none).
            return taskStackBuilder.getPendingIntent(novenaId?.hashCode() ?: 0, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        /**
         * Builds *idempotent* pending intent for a snoozed devotion reminder.
         */
        fun createSnoozePendingIntent(context: Context, novenaId: String, novenaName: String?, numDaysPrayed:Int): PendingIntent {
            val snoozeIntent = Intent(context, NovenaAlarmReceiver::class.java)
            // The "snooze_" prefix keeps this URI from matching the daily reminder URI for the
            // same novena.
            val dataUri = Uri.parse("prayCatholicNovenas://snooze_$novenaId")
            snoozeIntent.data = dataUri

            snoozeIntent.putExtra(NovenaAlarmReceiver.AlarmExtras.NOVENA_NAME, novenaName)
            snoozeIntent.putExtra(NovenaAlarmReceiver.AlarmExtras.NOVENA_NUM_DAYS_PRAYED, numDaysPrayed)
            snoozeIntent.putExtra(NovenaAlarmReceiver.AlarmExtras.NOVENA_OBJECT_ID, novenaId)

            snoozeIntent.putExtra(NovenaAlarmReceiver.AlarmExtras.NOTIFICATION_TYPE, NovenaAlarmReceiver.NovenaUserReminder.SNOOZE)

            // Request code 636 differs from the daily reminder's 635, so snoozed and daily alarms
            // never replace each other.
            return PendingIntent.getBroadcast(context, 636, snoozeIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        }

        /**
         * Create the NotificationChannel, but only on API 26+ because
         * the NotificationChannel class is new and not in the support library
         */
        fun createNotificationChannel(notificationManager: NotificationManager, channelID: String) {
            // NotificationChannel and getNotificationChannel only exist from API 26; older
            // versions have no channels.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return
            }

            // Create the channel with the notification manager because it DNE
            if (notificationManager.getNotificationChannel(channelID) == null) {
                // Channel IDs other than these two are ignored and no channel is created for them.
                when (channelID) {
                    "daily_prayers_01" -> {
                        // Once a channel exists, the system keeps its settings, so changes here
                        // only affect channels created on new installs.
                        val channel = NotificationChannel(channelID,
                                /* user visible name */
                                "Daily Prayer Reminders",
                                /* importance */
                                NotificationManager.IMPORTANCE_HIGH)

                        channel.description = "Daily Prayer Notifications"

                        // Configure the notification channel
                        channel.enableLights(false)
                        channel.lightColor = R.color.colorPrimary
                        channel.setVibrationPattern(longArrayOf(200, 200))
                        channel.setShowBadge(true)
                        notificationManager.createNotificationChannel(channel)
                    }
                    "announcements_01" -> {
                        val channel = NotificationChannel(channelID,
                                /* user visible name */
                                "Announcements",
                                /* importance */
                                NotificationManager.IMPORTANCE_DEFAULT)

                        channel.description = "Pray App Announcements"

                        // Configure the notification channel
                        channel.lightColor = R.color.colorPrimary
                        channel.setVibrationPattern(longArrayOf(200, 200))
                        channel.setShowBadge(true)
                        notificationManager.createNotificationChannel(channel)
                    }
                }
            } else {
                // Settings are not re-applied to an existing channel.
                Log.d("NOTIF", "Channel ID: $channelID already exists")
            }
        }
    }
}

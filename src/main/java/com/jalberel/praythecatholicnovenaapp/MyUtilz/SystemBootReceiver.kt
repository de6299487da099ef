/*
 * Rebuilds reminder alarms after a restart, since the system drops alarms at reboot, by enqueuing
 * the reminder job with no novena id or time.
 */
package com.jalberel.praythecatholicnovenaapp.MyUtilz

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.reminders.ReminderAlarmScheduler

class SystemBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null)
            return

        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
            ReminderAlarmScheduler.WorkEnqueuer.enqueue(context, null, null)
        }
    }
}

/*
 * Saves the sheet's current reminder and closes the sheet; the dismiss flow's deny, never and
 * direct paths all end here. It enqueues alarm work for the user devotion with the time formatted
 * as "HH:mm". When a context, user devotion, devotion and user are all present, it also computes
 * the next reminder date, stores it on the user devotion and registers it with the application
 * object. Finally it dismisses the sheet and notifies the host.
 */
package app.novena.actions

import android.content.Context
import app.model.Devotion
import app.model.UserDevotion
import app.reminders.ReminderAlarmScheduler
import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject

/***
 * Save the reminder and close the sheet
 */
class SaveReminderAction(private val sheet: NovenaActionSheet,
                         private val context: Context?): (() -> Unit) {
    override fun invoke() {
        sheet.run {
            // A null reminder time or a missing user devotion is passed to the enqueuer as a null
            // value rather than stopping the save.
            val reminder = reminderTime
            val ud = arguments?.get("arg_key_user_devotion") as UserDevotion?
            ReminderAlarmScheduler.WorkEnqueuer.enqueue(this@SaveReminderAction.context, ud?.objectId,
                    reminder?.toString("HH:mm"))

            // Compute the next reminder of the user devotion and register it with the application
            run {
                val context = context
                if (context != null) {
                    val userDevotion = arguments?.get("arg_key_user_devotion") as UserDevotion?
                    if (userDevotion != null) {
                        val devotion = arguments?.get("arg_key_devotion") as Devotion?
                        if (devotion != null) {
                            val user = getUser()
                            if (user != null) {
                                val master = context.applicationContext as MasterObject?
                                val reminderDate = ReminderAlarmScheduler(context)
                                        .computeReminderTime(user, userDevotion, devotion, reminder)
                                // Set on the same user devotion object that is later handed to the
                                // host.
                                userDevotion.reminderDateTime = reminderDate
                                master?.registerDevotion(userDevotion)
                            }
                        }
                    }
                }
            }

            // Dismissal comes before the host callback, so when all inputs were present the host
            // receives a user devotion whose reminder date is already updated.
            dismiss()

            // Notify the host that the sheet was dismissed
            dismissListener?.also {
                it.onDismissRequested(arguments?.get("arg_key_user_devotion") as UserDevotion?)
            }
        }
    }

}

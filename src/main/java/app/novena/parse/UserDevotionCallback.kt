package app.novena.parse

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import app.model.UserDevotion
import com.jalberel.praythecatholicnovenaapp.Managers.Reminders.NovenaAlarmReceiver
import com.parse.FindCallback
import com.parse.ParseException

/**
 * Cancels the reminder alarm of the found UserDevotion and deletes it
 */
class UserDevotionCallback(private val owner: ParseController, private val callback: ResultHandler<Boolean>,
                           private val novenaId: String) : FindCallback<UserDevotion> {
    /**
     * 1. Fetch the (hopefully) singular UserDevotion
     * 2. Cancel its reminder alarm
     * 3. Delete it (on the server too!)
     */
    override fun done(userDevotions: List<UserDevotion>?, e: ParseException?) {
        // A query error is recorded and reported as failure; no alarm is cancelled and nothing is
        // deleted.
        if (e != null) {
            owner.errorLogger.trackException(e)
            callback.handleResult(false, e)
            return
        }

        // An empty or missing result is reported as failure with a null exception.
        if (userDevotions == null || userDevotions.size <= 0 || userDevotions[0] == null) {
            Log.e(ParseController.LOG_TAG, "No User Devotion found matching id: $novenaId")
            callback.handleResult(false, null)
            return
        }

        // Only the first match is used; any further matches are left untouched.
        val userDevotion = userDevotions[0]

        // Remove alarm
        val context = owner.context

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val objectId = userDevotion.objectId
        val novenaName = userDevotion.devotion?.title
        val numDaysPrayed = userDevotion.lastPrayedDay
        // This intent must match the one built in
        // ReminderAlarmScheduler.createNovenaPendingIntent: same receiver, same URI and request
        // code 635. Otherwise the cancel misses the alarm.
        val reminderIntent = Intent(context, NovenaAlarmReceiver::class.java)
        val dataUri = Uri.parse("prayCatholicNovenas://$objectId")
        reminderIntent.data = dataUri
        reminderIntent.putExtra(NovenaAlarmReceiver.AlarmExtras.NOVENA_NAME, novenaName)
        reminderIntent.putExtra(NovenaAlarmReceiver.AlarmExtras.NOVENA_NUM_DAYS_PRAYED, numDaysPrayed)
        reminderIntent.putExtra(NovenaAlarmReceiver.AlarmExtras.NOVENA_OBJECT_ID, objectId)
        reminderIntent.putExtra(NovenaAlarmReceiver.AlarmExtras.NOTIFICATION_TYPE, NovenaAlarmReceiver.NovenaUserReminder.DAILY)
        // FLAG_CANCEL_CURRENT also cancels the existing pending intent itself, not only the alarm.
        val userDevotionIntent = PendingIntent.getBroadcast(context, 635, reminderIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        alarmManager.cancel(userDevotionIntent)

        val saveUser = SaveUserCallback(owner, callback)
        // The delete result is reported to the caller through SaveUserCallback.
        userDevotion.deleteInBackground { saveUser.done(it) }
    }

}

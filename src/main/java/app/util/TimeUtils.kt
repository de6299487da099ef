package app.util

import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import app.model.UserProfile
import org.joda.time.LocalTime
import org.joda.time.format.DateTimeFormat

object TimeUtils {
    /**
     * Reads an "H:mm" time of day; unpadded parts such as "7:5" are accepted too.
     */
    @JvmStatic
    fun parseLocalTime(text: String): LocalTime =
        DateTimeFormat.forPattern("H:m").parseLocalTime(text.trim())

    /**
     * A time picker at the given time, or at the default reminder time when none is given; null
     * without a context.
     */
    @JvmStatic
    fun createTimePickerDialog(context: Context?, listener: TimePickerDialog.OnTimeSetListener,
                               hourOfDay: Int?, minute: Int?): TimePickerDialog? {
        // Without a context there is no dialog, not an exception.
        context ?: return null
        // Hour and minute fall back separately, so a given hour with a null minute uses the
        // default minute. The 24-hour clock follows the device setting.
        return TimePickerDialog(context, listener,
            hourOfDay ?: UserProfile.DEFAULT_REMINDER_TIME[0],
            minute ?: UserProfile.DEFAULT_REMINDER_TIME[1],
            DateFormat.is24HourFormat(context))
    }
}

fun String.toLocalTime(): LocalTime = TimeUtils.parseLocalTime(this)

package app.novena.actions

import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import app.model.Devotion
import app.novena.parse.ResultHandler
import com.jalberel.praythecatholicnovenaapp.R
import org.joda.time.LocalDate
import org.joda.time.LocalTime

/**
 * Opens the calendar insert screen for an all-day event built from the devotion and the link
 * returned by the generator.
 */
class CalendarEventCallback(private val context: Context,
                            private val sheet: NovenaActionSheet,
                            private val devotion: Devotion) : ResultHandler<String> {
    override fun handleResult(result: String?, e: Throwable?) {
        // A null link, including on error, shows nothing.
        result ?: return
        val title = devotion.title
        val description = context.getString(R.string.calendar_description, result)
        val eventStartDt = LocalDate(devotion.startDate)
        val startDt = getClosestEventDate(eventStartDt)
        // Nine days after the start: the all-day event's end is exclusive, so it spans the novena's
        // nine days.
        val endDt = startDt.plusDays(9)

        val intent = Intent().apply {
            action = Intent.ACTION_INSERT
            data = CalendarContract.Events.CONTENT_URI
            putExtra(CalendarContract.Events.ALL_DAY, true)
            putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDt.toDateTime(LocalTime.MIDNIGHT).millis)
            putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDt.toDateTime(LocalTime.MIDNIGHT).millis)
            putExtra(CalendarContract.Events.TITLE, title)
            putExtra(CalendarContract.Events.DESCRIPTION, description)
            putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE)
        }
        sheet.startActivity(intent)
    }


    private fun getClosestEventDate(eventStartDt: LocalDate): LocalDate {
        // Move the start date into the current year; if that date has already passed, move it
        // into the next year

        val now = LocalDate.now()
        val correctYearDate = eventStartDt.withYear(now.year)
        // Compares the dates, so today still counts as upcoming. For example, a start of
        // March 5 viewed on March 5 stays in this year, while on March 6 it moves to next year.
        return if (now.isAfter(correctYearDate)) {
            correctYearDate.plusYears(1)
        } else {
            correctYearDate
        }
    }
}

package app.today

import app.items.HeaderItem
import com.jalberel.praythecatholicnovenaapp.R

/**
 * Title above the novenas that are saved but not yet started.
 */
class UpcomingSectionHeader(val fragment: TodayFragment) : HeaderItem() {

    override val headerTitle: String
        get() = fragment.getString(R.string.today_upcoming_section_header_title)
}

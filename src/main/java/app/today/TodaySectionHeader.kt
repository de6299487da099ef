package app.today

import app.items.HeaderItem
import com.jalberel.praythecatholicnovenaapp.R

/**
 * Title above the started novenas section.
 */
class TodaySectionHeader(val fragment: TodayFragment): HeaderItem() {
    override val headerTitle: String
        get() = fragment.getString(R.string.today_today_section_header_title)
}

/*
 * Supplies the localized title for the header above the recommended novenas section.
 */
package app.today

import app.items.HeaderItem
import com.jalberel.praythecatholicnovenaapp.R

class RecommendedHeaderItem(val fragment: TodayFragment): HeaderItem() {
    override val headerTitle: String
        get() = fragment.getString(R.string.today_recommended_header_title)
}

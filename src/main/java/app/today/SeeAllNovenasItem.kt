/*
 * A navigation row whose label comes from the fragment's string resources and whose target is the
 * full novena list.
 */
package app.today

import app.items.NavigationItem
import app.items.NovenaListType
import com.jalberel.praythecatholicnovenaapp.R

class SeeAllNovenasItem(val fragment: TodayFragment) : NavigationItem() {
    override val target: NovenaListType
        get() = NovenaListType.ALL_NOVENAS_LIST

    override val label: String
        get() = fragment.getString(R.string.today_see_all_novenas_call_to_action)
}

/*
 * A message row showing the fragment's localized prompt to start a novena.
 */
package app.today

import app.items.MessageItem
import com.jalberel.praythecatholicnovenaapp.R

class StartNovenaItem(val fragment: TodayFragment) : MessageItem() {

    override val messageText: String
        get() = fragment.getString(R.string.today_start_a_novena_call_to_action)
}

package app.items

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import kotlinx.coroutines.launch

/**
 * Filters grouped rows by title. An empty query hands null to update, which means the search was
 * cleared; results are dropped once the lifecycle ends.
 */
class NovenaSearchHelper(
    lifecycle: Lifecycle,
    private val update: (Map<ListItem, List<ListItem>>?) -> Unit
) {
    private val scope = lifecycle.coroutineScope

    fun applyFilter(query: String, itemListMap: Map<out ListItem, List<ListItem>>) {
        // The coroutine is cancelled when the lifecycle is destroyed. It runs on the main thread,
        // as lifecycleScope does.
        scope.launch {
            // A whitespace-only query counts as cleared, just like an empty one.
            update(if (query.isBlank()) null else filter(query, itemListMap))
        }
    }

    companion object {
        /**
         * Keeps the content rows whose title contains the query, ignoring case, under their
         * headers; headers left without rows are dropped.
         */
        @JvmStatic
        fun filter(query: String, itemListMap: Map<out ListItem, List<ListItem>>): Map<ListItem, List<ListItem>> {
            val result = LinkedHashMap<ListItem, List<ListItem>>()
            for ((header, items) in itemListMap) {
                // The query is trimmed, so " mary " matches "St. Mary". Message and navigation
                // rows never match. Header order is kept by the LinkedHashMap.
                val matches = items.filter { it is ContentItem && it.title.contains(query.trim(), ignoreCase = true) }
                if (matches.isNotEmpty()) {
                    result[header] = matches
                }
            }
            return result
        }
    }
}

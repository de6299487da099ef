/*
 * Base for section header rows; two headers count as the same item when their titles are equal,
 * whatever their subclass.
 */
package app.items

abstract class HeaderItem : ListItem {
    abstract val headerTitle: String

    override val viewType: ItemViewType
        get() = ItemViewType.GROUP_HEADER

    override fun isSameAs(otherItem: ListItem): Boolean {
        return when (otherItem) {
            is HeaderItem -> headerTitle == otherItem.headerTitle
            else -> false
        }
    }
}

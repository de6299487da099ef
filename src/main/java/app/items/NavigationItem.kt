/*
 * Base for list rows that lead to another novena list; two rows match only when both the label and
 * the target list type are equal.
 */
package app.items

abstract class NavigationItem : ListItem {
    abstract val label: String
    abstract val target: NovenaListType

    override val viewType: ItemViewType
        get() = ItemViewType.GROUP_CONTENT_NAVIGATION

    override fun isSameAs(otherItem: ListItem): Boolean {
        if (otherItem !is NavigationItem) {
            return false
        }
        return label == otherItem.label &&
            target == otherItem.target
    }
}

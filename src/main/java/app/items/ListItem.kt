package app.items

/**
 * One row of a grouped list.
 */
interface ListItem {
    /**
     * Its ordinal is the adapter's view type number, so reordering ItemViewType changes those
     * numbers.
     */
    val viewType: ItemViewType

    /**
     * True when both rows show the same thing, so the list need not redraw this one.
     */
    fun isSameAs(otherItem: ListItem): Boolean
}

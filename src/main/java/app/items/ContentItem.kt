/*
 * Base for list rows that show a devotion. Every such row uses the content view type, and two rows
 * count as the same only when all of their fields match.
 */
package app.items

import app.model.Devotion
import app.model.UserDevotion

abstract class ContentItem : ListItem {
    abstract val title: String
    abstract val subtitle: String
    abstract val novenaId: String
    abstract val sortOrder: Int
    abstract val position: Int
    abstract val primaryObject: Devotion
    abstract val optionalObject: UserDevotion?
    abstract val isPremium: Boolean
    abstract val isNew: Boolean
    abstract val isSelected: Boolean

    override val viewType: ItemViewType
        get() = ItemViewType.GROUP_CONTENT

    override fun isSameAs(otherItem: ListItem): Boolean {

        if (otherItem !is ContentItem) {
            return false
        }

        // The devotion objects are compared only through hasSameId, not field by field. A non-null
        // optionalObject passes the other row's value, which may be null, to hasSameId. A null
        // optionalObject matches only another null.
        return (
            novenaId == otherItem.novenaId &&
                subtitle == otherItem.subtitle &&
                sortOrder == otherItem.sortOrder &&
                title == otherItem.title &&
                isSelected == otherItem.isSelected &&
                isNew == otherItem.isNew &&
                primaryObject.hasSameId(otherItem.primaryObject) &&
                (optionalObject?.hasSameId(otherItem.optionalObject) ?: (otherItem.optionalObject == null)) &&
                isPremium == otherItem.isPremium &&
                position == otherItem.position
            )
    }
}

/*
 * Base for message rows in a list; any two message items match when their text is equal, whatever
 * their subclass.
 */
package app.items

abstract class MessageItem : ListItem {
    abstract val messageText: String

    override val viewType: ItemViewType
        get() = ItemViewType.GROUP_CONTENT_MESSAGE

    override fun isSameAs(otherItem: ListItem): Boolean {
        return when (otherItem) {
            is MessageItem -> messageText == otherItem.messageText
            else -> false
        }
    }
}

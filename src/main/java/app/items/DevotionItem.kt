package app.items

import app.model.Devotion
import app.model.UserDevotion

/**
 * A devotion row; with a user devotion it stands for the user's own novena.
 */
class DevotionItem(
    override val title: String,
    override val subtitle: String,
    override val novenaId: String,
    override val sortOrder: Int,
    override val position: Int,
    override val primaryObject: Devotion,
    override val optionalObject: UserDevotion?,
    override val isPremium: Boolean,
    override val isNew: Boolean,
    override val isSelected: Boolean
) : ContentItem()

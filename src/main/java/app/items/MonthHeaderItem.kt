package app.items

import app.model.Devotion

/**
 * Header of the devotions starting in one month. Headers of the same month are equal, so
 * devotions of a month gather under one header.
 */
class MonthHeaderItem(val month: String, val devotion: Devotion) : HeaderItem() {
    override val headerTitle: String
        get() = month

    /**
     * Equality and hash ignore devotion. Two headers of one month with different devotions are
     * therefore one map key.
     */
    override fun equals(other: Any?): Boolean = other is MonthHeaderItem && other.month == month

    override fun hashCode(): Int = month.hashCode()
}

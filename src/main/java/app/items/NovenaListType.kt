package app.items

/**
 * The lists a navigation row can lead to.
 */
enum class NovenaListType {
    /**
     * The only list type. A navigation row to any other list needs a constant here.
     */
    ALL_NOVENAS_LIST
}

/*
 * Startup steps that NavigationManager must see completed before it dispatches navigation.
 */
package app.mainmenu

enum class NavigationEvent {
    BRANCH_INITIALIZED, APP_DATA_LOADED
}

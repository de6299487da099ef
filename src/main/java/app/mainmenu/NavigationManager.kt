package app.mainmenu

import android.app.Activity
import com.jalberel.praythecatholicnovenaapp.Novenas.Novena_Activity
import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject
import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Activity
import java.lang.ref.WeakReference

/**
 * Holds one pending destination and opens it only once a listener is set and all required events
 * have completed.
 */
object NavigationManager {
    private val requiredEvents: List<NavigationEvent> = listOf(
        NavigationEvent.BRANCH_INITIALIZED,
        NavigationEvent.APP_DATA_LOADED)
    /**
     * Never cleared, so after both events arrive, every later request is dispatched at once.
     */
    private val completedEvents: MutableList<NavigationEvent> = mutableListOf()

    sealed class NavDestination {
        data class Novena(val novenaId: String) : NavDestination()
        data class Product(val productId: String) : NavDestination()
    }

    private data class NavigationInfo(
        val navDestinationData : NavDestination,
        var haveNavigated : Boolean = false)

    private var currentNavigation: NavigationInfo? = null

    /**
     * Held weakly so the manager does not keep the listening screen alive.
     */
    var listener : WeakReference<NavigationListener>? = null

    private fun dispatchPendingNavigation() {
        val currentListener = listener?.get() ?: return
        val navigation = currentNavigation ?: return
        // haveNavigated keeps one request from opening twice when more events arrive later.
        if (!navigation.haveNavigated && completedEvents.containsAll(requiredEvents)) {
            when(val destination = navigation.navDestinationData) {
                is NavDestination.Novena -> {
                    currentListener.openNovena(destination.novenaId)
                }

                is NavDestination.Product -> {
                    currentListener.openProduct(destination.productId)
                }
            }

            navigation.haveNavigated = true
        }
    }

    fun onEventCompleted(navigationEventType: NavigationEvent) {
        completedEvents.add(navigationEventType)
        dispatchPendingNavigation()
    }

    fun navigateToNovena(novenaId: String) {
        // Copied to a local so the smart cast on the mutable property holds.
        val currentNavigation = currentNavigation
        if (currentNavigation?.navDestinationData is NavDestination.Novena &&
            currentNavigation.navDestinationData.novenaId == novenaId) {

            return //This novena is already the current destination. Avoid reopening it.
        }

        // A new destination replaces any unopened one, so only the latest request is kept.
        this.currentNavigation = NavigationInfo(NavDestination.Novena(novenaId))
        dispatchPendingNavigation()
    }

    fun navigateToProduct(productId: String) {
        val currentNavigation = currentNavigation
        if (currentNavigation?.navDestinationData is NavDestination.Product &&
            currentNavigation.navDestinationData.productId == productId) {

            return //This product is already the current destination. Avoid reopening it.
        }

        // A different product, or a switch from a novena, starts a new request that has not yet
        // been opened.
        this.currentNavigation = NavigationInfo(NavDestination.Product(productId))
        dispatchPendingNavigation()
    }

    fun setListener(navigationListener: NavigationListener) {
        listener = WeakReference(navigationListener)
        dispatchPendingNavigation()
    }

    fun clearAllEvents() {
        completedEvents.clear()
    }

    fun removeCurrentNavigation() {
        currentNavigation = null
    }

    /**
     * Opens the praying screen when the user already has this novena, its detail screen otherwise.
     * A reminder notification passes the user devotion's own id instead of the devotion's.
     */
    fun launchNovena(master: MasterObject, activity: Activity, devotionId: String) {
        val userDevotion = master.userNovenas?.firstOrNull {
            it.devotion?.objectId == devotionId || it.objectId == devotionId }
        val devotion = userDevotion?.devotion
            ?: master.devotions?.firstOrNull { it.objectId == devotionId } ?: return
        val intent = if (userDevotion != null) {
            Praying_Activity.createIntent(activity, devotion, userDevotion)
        } else {
            Novena_Activity.createIntent(activity, devotion)
        }
        activity.startActivityForResult(intent, 198)
    }
}

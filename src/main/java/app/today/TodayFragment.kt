/*
 * Builds the Today screen as a grouped list. Once the current user is fetched through the
 * controller, it reads novena lists from the application object and groups them under Today,
 * Upcoming and Recommended headers, in that order. It then hands that map to a grouped adapter.
 * Taps on content rows open a praying or novena screen depending on whether the item is premium,
 * and the see-all row is passed to the host activity through Listener. Refresh repeats the
 * fetch-and-populate path and then refreshes search.
 */
package app.today

import android.os.Bundle
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.StringUtils
import app.items.ContentItem
import app.items.ItemMarker
import app.items.ListItem
import app.items.LoadingListFragment
import app.items.NavigationItem
import app.items.NovenaGroupAdapter
import app.items.NovenaListType
import app.mainmenu.Refreshable
import app.model.UserProfile
import app.novena.parse.ParseController
import app.novena.parse.ResultHandler
import com.jalberel.praythecatholicnovenaapp.Novenas.Novena_Activity
import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject
import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Activity
import org.joda.time.DateTime

class TodayFragment : LoadingListFragment(), Refreshable,
    NovenaGroupAdapter.OnItemClickListener {
    /**
     * Host activity, set only if it implements Listener; cleared in onDetach so taps never reach a
     * detached activity.
     */
    private var listener: Listener? = null
    /**
     * Created in onActivityCreated; while it is null, loadItems falls back to refreshSearch and
     * refresh does nothing.
     */
    private var controller: ParseController? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = this.activity ?: return
        if (activity is Listener) {
            listener = activity
        }
        controller = ParseController(activity.applicationContext)

        // Loading stays on until populateItems finishes; the callback ignores its error argument
        // and treats a null result as having no user.
        this.setLoading(true)
        controller?.withCurrentUser(false, ResultHandler { result: Any?, _: Throwable? ->
            val user = result as UserProfile?
            populateItems(user)
        })
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onItemClick(groupedItem: ListItem) {
        if (groupedItem is ContentItem) {
            // Premium items open the praying screen with both objects; other items open the novena
            // screen with only the primary object.
            val intent = if (groupedItem.isPremium) {
                Praying_Activity.createIntent(
                    context,
                    groupedItem.primaryObject,
                    groupedItem.optionalObject
                )
            } else {
                Novena_Activity.createIntent(context, groupedItem.primaryObject)
            }
            activity?.startActivityForResult(intent, 198)
        } else if (groupedItem is NavigationItem) {
            // Only the all-novenas target is handled; any other navigation target does nothing.
            if (groupedItem.target == NovenaListType.ALL_NOVENAS_LIST) {
                listener?.onSeeAllNovenas()
            }
        }
    }


    /**
     * Treats a missing list as empty so the filters below need no null checks.
     */
    fun <T> nonNullList(list: List<T>?): List<T> {
        return list ?: ArrayList<T>(0)
    }

    private fun populateItems(user: UserProfile?) {
        val activity = this.activity ?: return
        val masterObject = (activity.applicationContext as MasterObject)
        // Patron mode needs a signed-in user with a patron level above zero, and it is passed to
        // the adapter.
        val patronMode = user != null && user.patronLevel > 0

        val availableRecentNovenas = nonNullList(masterObject.recentNovenas)
        val availableUserNovenas = nonNullList(masterObject.userNovenas)
        val availableNovenas = nonNullList(masterObject.novenas)

        var aggregatedCategories: MutableMap<ListItem, List<ListItem>>
        // Insertion-ordered maps keep the sections in the order Today, Upcoming, Recommended once
        // they are merged.
        var categories: MutableMap<ListItem, List<ListItem>> = LinkedHashMap<ListItem, List<ListItem>>(1)

        val today = ArrayList<ListItem>(5)
        // With no user novenas, the Today section shows a start prompt; with user novenas of which
        // none is started, it ends up empty and gets no header.
        if (availableUserNovenas.isEmpty()) {
            today.add(StartNovenaItem(this))
        } else {
            today.addAll(
                availableUserNovenas
                    .filter { it.isStarted }
                    .map { StringUtils.userDevotionItem(it, activity.applicationContext) }
            )
        }

        if (today.isNotEmpty()) {
            categories[TodaySectionHeader(this)] = today
        }

        aggregatedCategories = LinkedHashMap(categories)
        categories = LinkedHashMap<ListItem, List<ListItem>>(1)
        // User novenas that are not yet started form the Upcoming section, which is left out when
        // there are none.
        val upcoming = availableUserNovenas.filter { !it.isStarted }
            .map { StringUtils.userDevotionItem(it, activity.applicationContext) }

        if (upcoming.isNotEmpty()) {
            categories[UpcomingSectionHeader(this)] = upcoming
        }

        //collate the category mappings
        aggregatedCategories.putAll(categories)

        //recommend upcoming novenas under their own header
        if (!availableNovenas.isEmpty()) {
            categories = LinkedHashMap<ListItem, List<ListItem>>(1)
            val recommended = ArrayList<ListItem>(2)
            // The list is registered before it is filled; the map holds this same list object, so
            // the later adds still show up.
            categories[RecommendedHeaderItem(this)] = recommended

            // Midnight of the current local day, so a novena whose next occurrence falls earlier
            // today still counts.
            val startOfToday = DateTime().withMillisOfDay(0)
            //keep only novenas occurring from the start of today onward
            val selectedNovenas = availableNovenas.filter {
                it.nextOccurrence.isEqual(startOfToday) || it.nextOccurrence.isAfter(startOfToday)
            }
            //show only first 2
            val maxNovenas = 2
            // Only the first two upcoming novenas are checked, with no backfill: for [A, B, C]
            // where A is a recent novena, only B is shown.
            for (i in 0 until maxNovenas) {
                if (selectedNovenas.size > i) {
                    val novena = selectedNovenas[i]
                    //Filter out Recent Novenas duplicate
                    if (!availableRecentNovenas.contains(novena)) {
                        val item = StringUtils.toContentItem(novena, activity.applicationContext, null, false)
                        recommended.add(item)
                    }
                }
            }
            // The see-all link is always appended, even when no novena was recommended.
            recommended.add(SeeAllNovenasItem(this))

            aggregatedCategories = LinkedHashMap(aggregatedCategories)
            //collate the category mappings
            aggregatedCategories.putAll(categories)
        }

        // The list is attached only after every section is collected, and then loading is cleared.
        val layoutManager = LinearLayoutManager(activity)
        val groupAdapter = NovenaGroupAdapter(activity, this, patronMode, aggregatedCategories)
        layoutManager.orientation = RecyclerView.VERTICAL
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = groupAdapter
        this.setLoading(false)
    }

    override fun loadItems() {
        if (controller != null) {
            // With a controller, the reload is delegated to onAppStart; without one, the list is
            // not rebuilt and only search is refreshed.
            controller?.onAppStart(activity)
        } else {
            Log.d(TAG, "Refresh requested but parse controller is null")
            refreshSearch()
        }
    }

    /**
     * This screen provides no search marker.
     */
    override fun getSearchCallback(): ItemMarker? = null

    /**
     * Re-fetches the user and rebuilds every section before refreshing search.
     */
    override fun refresh() {
        controller?.withCurrentUser(
            false,
            ResultHandler { result, _ ->
                val user = result as UserProfile?
                populateItems(user)
                refreshSearch()
            }
        )
    }

    /**
     * Implemented by the host activity to handle the see-all row.
     */
    interface Listener {
        fun onSeeAllNovenas()
    }

    companion object {
        private val TAG: String = TodayFragment::class.java.simpleName
    }
}

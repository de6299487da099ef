/*
 * Shows the user's devotions as a list grouped under month headers, and opens a devotion when one
 * is tapped. After the fragment's activity exists, it fetches the current user through
 * ParseController. ListLoadCallback or RefreshLoadCallback then calls showDevotions, which filters
 * and groups the devotions and builds the adapter. Search runs through NovenaSearchHelper, which
 * hands its result map to ItemsUpdateFunction to update this fragment's adapter. The adapter is
 * null until showDevotions first completes, so the search and update paths depend on that first
 * load.
 */
package app.novena.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.jalberel.praythecatholicnovenaapp.Main_ViewPager.Main_Activity;
import com.jalberel.praythecatholicnovenaapp.Novenas.Novena_Activity;
import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject;
import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Activity;

import app.StringUtils;
import app.items.ContentItem;
import app.items.HeaderItem;
import app.items.ItemMarker;
import app.items.ListItem;
import app.items.LoadingListFragment;
import app.items.MonthHeaderItem;
import app.items.NovenaGroupAdapter;
import app.items.NovenaSearchHelper;
import app.mainmenu.Refreshable;
import app.model.Devotion;
import app.model.UserProfile;
import app.novena.parse.ParseController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DevotionListFragment extends LoadingListFragment implements Refreshable, ItemMarker, NovenaGroupAdapter.OnItemClickListener {
    public NovenaGroupAdapter adapter;
    public List<Devotion> devotions;
    public boolean patronMode;
    public ParseController parseController;
    /**
     * Built at construction using the fragment's own lifecycle; the update function reads the
     * adapter field later, when a filter result arrives.
     */
    public NovenaSearchHelper searchController = new NovenaSearchHelper(getLifecycle(), new ItemsUpdateFunction(this));
    public MasterObject masterObject;

    public static final String TAG = DevotionListFragment.class.getSimpleName();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context;
        if ((context = getActivity()) == null) {
            return;
        }
        context = context.getApplicationContext();
        // The application object must be a MasterObject, or this cast throws; showDevotions later
        // reads devotions and hidden ids from it.
        masterObject = (MasterObject) context;
        parseController = new ParseController(context);
        // The loading state stays on until showDevotions attaches the adapter, or until it
        // redirects to the main screen.
        setLoading(true);
        parseController.withCurrentUser(false, new ListLoadCallback(this));
    }

    @Override
    public void onItemClick(ListItem item) {
        if (item instanceof ContentItem) {
            ContentItem contentItem = (ContentItem) item;
            Intent next;
            if (contentItem.isPremium()) {
                // Premium items open the praying screen with both the primary and optional
                // objects; all other items open the novena details with the primary object only.
                next = Praying_Activity.createIntent(getContext(), contentItem.getPrimaryObject(), contentItem.getOptionalObject());
            }
            else {
                next = Novena_Activity.createIntent(getContext(), contentItem.getPrimaryObject());
            }
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // Calling the activity's startActivityForResult delivers the result to the host
                // activity rather than to this fragment; nothing starts if the fragment is
                // detached.
                activity.startActivityForResult(next, 198);
            }
        }
    }

    /**
     * Whenever we refresh the list, call into the parse controller and update the list
     */
    @Override
    public void refresh() {
        // parseController is null before onActivityCreated has run, or when that method returned
        // early without an activity; then only the search is refreshed.
        if (parseController != null) {
            parseController.withCurrentUser(false, new RefreshLoadCallback(this));
        }
        else {
            Log.d(TAG, "Refresh requested but parse controller is null");
            refreshSearch();
        }
    }

    /**
     * Initial load. Calls the ParseController's onAppStart method.
     */
    @Override
    public void loadItems() {
        if (parseController != null) {
            // Unlike refresh, this path does not build the list itself here; it goes through
            // onAppStart with the current activity.
            parseController.onAppStart(getActivity());
        }
        else {
            Log.d(TAG, "Refresh requested but parse controller is null");
            refreshSearch();
        }
    }

    /**
     * Triggered when the searching changes the list
     */
    public void filterDevotions(String query) {
        // NPE check
        if (adapter == null) {
            return;
        }
        // The filter works on the adapter's grouped map; the filtered result comes back through
        // ItemsUpdateFunction.
        searchController.applyFilter(query, adapter.itemListMap);
    }

    public final void showDevotions(UserProfile user) {
        // A null user or a patron level of 0 both give non-patron mode.
        patronMode = user != null && user.getPatronLevel() > 0;
        devotions = masterObject.getDevotions();
        // With no devotions, or only one, the list is not built; the app restarts the main screen
        // in a new task, clearing the activities above it.
        if (devotions == null || devotions.size() <= 1) {
            FragmentActivity activity = getActivity();
            Intent mainIntent = new Intent(activity, Main_Activity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
            return;
        }
        // Drop the devotions the user has hidden
        Set<String> hiddenIds = masterObject.getHiddenIds();
        List<Devotion> visibleDevotions = new ArrayList<>();
        for (Devotion devotion : devotions) {
            // Hidden devotions are matched by object id, so they drop out of both the groups and
            // the search.
            if (!hiddenIds.contains(devotion.getObjectId())) {
                visibleDevotions.add(devotion);
            }
        }
        devotions = visibleDevotions;
        // The fragment may be detached when the async result arrives; in that case it stops before
        // any view work.
        if (getContext() == null) return;
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // Build adapter
        Context context = getContext();
        // Group the devotions under a header for the month they start in
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
        Map<HeaderItem, List<ContentItem>> itemListMap = new LinkedHashMap<>();
        for (Devotion devotion : devotions) {
            // Devotions without a start date have no month, so they appear in no group.
            if (devotion.getStartDate() == null) {
                continue;
            }
            String month = monthFormat.format(devotion.getStartDate());
            HeaderItem header = new MonthHeaderItem(month, devotion);
            ContentItem contentItem = StringUtils.toContentItem(devotion, context, null, false);
            // An item joins a group only when its new header equals a key already in the map; the
            // LinkedHashMap keeps groups in the order they were first seen.
            if (itemListMap.containsKey(header)) {
                List<ContentItem> monthItems = itemListMap.get(header);
                if (monthItems != null) {
                    monthItems.add(contentItem);
                }
                continue;
            }
            // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList to let
            // later items in the same month be added.
            itemListMap.put(header, new ArrayList<>(Arrays.asList(contentItem)));
        }
        adapter = new NovenaGroupAdapter(getContext(), this, patronMode, itemListMap);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Set adapter
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Turn off loading sign
        setLoading(false);
        // Runs after the new adapter is attached, so the search works on the rebuilt list.
        refreshSearch();
    }

    @Override
    public ItemMarker getSearchCallback() {
        // The fragment itself serves as the search marker callback.
        return this;
    }
}

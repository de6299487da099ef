/*
 * Tests check which screen Main_Activity opens for a link's data or for a launch extra, and how
 * NavigationManager holds a destination until the app is ready. open() makes a real link by a POST
 * to branch_api_url and puts it on a VIEW intent, so the app resolves it as on a device. started()
 * waits for the next started activity and asserts its class. The last test drives the shared
 * NavigationManager directly with a listener that only records what it is asked to open.
 */
package com.jalberel.praythecatholicnovenaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.jalberel.praythecatholicnovenaapp.GetStarted.Get_Started_Activity;
import com.jalberel.praythecatholicnovenaapp.Main_ViewPager.Main_Activity;
import com.jalberel.praythecatholicnovenaapp.NewMember.NewMember_Activity;
import com.jalberel.praythecatholicnovenaapp.Novenas.Novena_Activity;
import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.mainmenu.NavigationEvent;
import app.mainmenu.NavigationListener;
import app.mainmenu.NavigationManager;
import app.model.Devotion;
import app.model.UserDevotion;
import app.model.UserProfile;
import testsupport.AppTest;
import testsupport.Backend;
import testsupport.Host;

/** What Main_Activity opens for a Branch link or a launch extra, through NavigationManager. */
@RunWith(RobolectricTestRunner.class)
public class MainNavigationTest extends AppTest {
    /**
     * The shared instance; the last test installs its own listener on it.
     */
    private final NavigationManager navigation = NavigationManager.INSTANCE;

    @Test
    public void aBranchLinkOpensItsNovenaOnceAppDataHasLoaded() throws Exception {
        // A signed-up, subscribed user, so the main screen stays put and follows the link.
        returningUser();
        String lourdes = devotionId("Novena to Our Lady of Lourdes");
        Robolectric.buildActivity(Main_Activity.class, open(new JSONObject().put("devotionId", lourdes))).setup();

        // The devotion id from the link data comes back on the parcelable devotion given to
        // Novena_Activity.
        assertEquals(lourdes, started(Novena_Activity.class).<Devotion>getParcelableExtra("devotion").getObjectId());
    }

    @Test
    public void aNewUserFromALinkGoesToGetStartedWithTheReferral() throws Exception {
        String bosco = devotionId("Novena to Saint John Bosco");
        Main_Activity main = Robolectric.buildActivity(Main_Activity.class,
                open(new JSONObject().put("devotionId", bosco).put("productId", "patron"))).setup().get();

        Intent getStarted = started(Get_Started_Activity.class);
        assertEquals(bosco, getStarted.getStringExtra("extra_referring_devotion"));
        assertEquals("patron", getStarted.getStringExtra("extra_referring_product"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void launchExtrasOpenTheNovenaTheMembershipTheNovenasTabOrRefreshTheData() throws Exception {
        UserProfile user = returningUser();
        // an unfinished novena of the user; its reminder notification names the user devotion
        String userDevotionId = Backend.rest("POST", "/classes/UserDevotion", new JSONObject()
                .put("userRef", Backend.pointer("_User", user.getObjectId()))
                .put("devotionRef", Backend.pointer("Devotion", devotionId("Novena to Our Lady of Lourdes")))
                .put("lastPrayedDay", 2)).getString("objectId");

        // An id naming one of the user's devotion records opens Praying_Activity on that record.
        ActivityController<Main_Activity> controller = Robolectric.buildActivity(Main_Activity.class,
                main().putExtra("extra_main_activity_launch_to_novena", userDevotionId)).setup();
        Intent praying = started(Praying_Activity.class);
        assertEquals(userDevotionId, praying.<UserDevotion>getParcelableExtra("userDevotion").getObjectId());

        String bosco = devotionId("Novena to Saint John Bosco");
        // newIntent delivers the extra to the running screen; the same extra holding a Devotion id
        // opens Novena_Activity instead.
        controller.newIntent(main().putExtra("extra_main_activity_launch_to_novena", bosco));
        assertEquals(bosco, started(Novena_Activity.class).<Devotion>getParcelableExtra("devotion").getObjectId());

        controller.newIntent(main().putExtra("extra_main_activity_launch_to_new_member", "patron"));
        started(NewMember_Activity.class);

        Main_Activity main = controller.get();
        // This extra only switches the bottom navigation to the novenas tab.
        controller.newIntent(main().putExtra("extra_main_activity_launch_to_discover_new", true));
        assertEquals(R.id.navigation_novenas, main.bottomNavigation.getSelectedItemId());

        // The devotions are cleared so the reload can be seen when they are set again.
        main.devotions = null;
        controller.newIntent(main().putExtra("extra_main_activity_refresh_data", true));
        // The loading dialog appears as soon as the refresh extra is handled.
        assertTrue(main.loadingDialog.isShowing());
        // The loading dialog is dropped to null once loading ends, so both conditions together
        // mark a finished reload.
        Host.idleUntil("the data to reload", () -> main.loadingDialog == null && main.devotions != null, 60000);

        // launched with it, as after removing a novena, a new screen loads the data too
        Main_Activity launched = Robolectric.buildActivity(Main_Activity.class,
                main().putExtra("extra_main_activity_refresh_data", true)).setup().get();
        Host.idleUntil("the data to load", () -> launched.loadingDialog == null && launched.devotions != null, 60000);
    }

    @Test
    public void navigationWaitsForBothEventsOpensOnceAndKeepsOnlyTheLatestDestination() {
        List<String> opened = new ArrayList<>();
        NavigationListener listener = new NavigationListener() {
            @Override
            public void openNovena(String id) {
                opened.add("novena " + id);
            }

            @Override
            public void openProduct(String id) {
                opened.add("product " + id);
            }
        };
        navigation.setListener(listener);
        // A destination requested before any event must wait.
        navigation.navigateToNovena("a");
        navigation.onEventCompleted(NavigationEvent.BRANCH_INITIALIZED);
        navigation.navigateToProduct("p");
        // With only one of the two events in, nothing has opened yet.
        assertEquals(List.of(), opened);

        navigation.onEventCompleted(NavigationEvent.APP_DATA_LOADED);
        navigation.onEventCompleted(NavigationEvent.APP_DATA_LOADED);
        navigation.navigateToProduct("p");
        navigation.navigateToNovena("a");
        // The product appears once though it was asked for twice and the data event came twice,
        // and the novena requested first never opens.
        assertEquals(List.of("product p", "novena a"), opened);
    }

    private static Intent started(Class<?> activity) {
        // Waits up to 60000 for the next started activity before checking its class.
        Intent intent = Host.nextStartedActivity(60000);
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static UserProfile returningUser() throws Exception {
        UserProfile user = Backend.signUp(Backend.uniqueEmail("branch"), "secret-pw");
        // Marked subscribed as well as signed up before the main screen starts.
        user.put("emailSubscribed", true);
        user.save();
        return user;
    }

    private static String devotionId(String title) throws Exception {
        return Backend.devotion(title).getString("objectId");
    }

    private static Intent main() {
        return new Intent(RuntimeEnvironment.getApplication(), Main_Activity.class);
    }

    /** Main_Activity opened by a link made on the Branch API with this data. */
    private static Intent open(JSONObject data) throws Exception {
        // The link data is sent as a JSON string inside the data field; the reply holds the new
        // link under "url".
        String link = branchApi("v1/url", new JSONObject().put("data", data.toString())).getString("url");
        return main().setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
    }

    /** The data the Branch API keeps for a link it made. */
    static JSONObject link(String url) throws Exception {
        // The links listing is keyed by the last path segment of a link, so "…/abc" is looked up
        // as "abc".
        return branchApi("links", null).getJSONObject(url.substring(url.lastIndexOf('/') + 1)).getJSONObject("data");
    }

    private static JSONObject branchApi(String path, JSONObject body) throws Exception {
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.branch_api_url) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // With a body, enabling output makes HttpURLConnection send a POST; without one it sends a
        // GET.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        // getInputStream throws on an error status, so a failed request fails the test.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }
}

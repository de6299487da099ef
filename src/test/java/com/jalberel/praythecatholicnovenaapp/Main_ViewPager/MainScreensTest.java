/*
 * Tests drive the main screen's Today, Novenas and Profile tabs and Novena_Activity against seeded
 * devotions in the backend, checking row texts, started activities and saved state. The Joda clock
 * is fixed before each test and restored after it, so date-based ordering and recommendations are
 * stable. startMain builds Main_Activity and keeps its controller so a test can recreate it;
 * loaded and tab wait until the wanted fragment is resumed. Rows are flattened to text, either the
 * first text of a row or all its texts joined with " | ", and compared as lists.
 */
package com.jalberel.praythecatholicnovenaapp.Main_ViewPager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.jalberel.praythecatholicnovenaapp.NewMember.NewMember_Activity;
import com.jalberel.praythecatholicnovenaapp.Novenas.Novena_Activity;
import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject;
import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Activity;
import com.jalberel.praythecatholicnovenaapp.Profile.Profile_Completed_Activity;
import com.jalberel.praythecatholicnovenaapp.R;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.items.LoadingListFragment;
import app.model.Devotion;
import app.model.UserProfile;
import app.novena.actions.DevotionListFragment;
import app.profile.ProfileFragment;
import app.today.TodayFragment;
import bolts.Task;
import testsupport.AppTest;
import testsupport.Backend;
import testsupport.Host;

/** The main screen's tabs (Today, Novenas, Profile) and the novena screen, as a signed-in user drives them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest extends AppTest {
    /**
     * Devotion titles as they appear in rows; SEE_ALL is the label of the last row on the Today
     * tab.
     */
    private static final String JOSEPH = "Novena to Saint Joseph", THERESE = "Novena to Saint Therese of Lisieux",
            FATIMA = "Novena to Our Lady of Fatima", LOURDES = "Novena to Our Lady of Lourdes",
            CHRISTMAS = "Christmas Novena", ASSUMPTION = "Novena for the Assumption", SEE_ALL = "See all novenas",
            ANNE = "Novena to Saint Anne";
    /**
     * Set by startMain and used to recreate the activity.
     */
    private ActivityController<Main_Activity> controller;

    /** Today is June 10 for the rules that depend on the date. */
    @Before
    public void fixClock() {
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 6, 10, 12, 0).getMillis());
    }

    @After
    public void systemClock() {
        // Puts the real clock back so later tests are not run at the fixed time.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void tabsKeepTheirStatesAndSurviveRecreation() throws Exception {
        user();
        Main_Activity main = startMain();
        assertTrue(shown(main) instanceof TodayFragment);
        // The search text is typed, then the tab is left, so its state must be saved.
        type(tab(main, R.id.navigation_novenas, DevotionListFragment.class), "saint j");
        tab(main, R.id.navigation_profile, ProfileFragment.class);
        // Leaving a tab stores its state in fragmentStates under its menu item id.
        assertNotNull(main.fragmentStates.get(R.id.navigation_novenas));

        controller.recreate();
        Main_Activity again = loaded(controller.get());
        // The Profile tab, shown before recreation, is shown again by the new instance.
        assertTrue(again != main && shown(again) instanceof ProfileFragment);
        assertEquals(R.id.navigation_profile, again.bottomNavigation.getSelectedItemId());
        DevotionListFragment novenas = tab(again, R.id.navigation_novenas, DevotionListFragment.class);
        // Only lets the debounce pass, so the filter is rerun from the restored text.
        type(novenas, null);
        assertEquals("saint j", novenas.searchEditText.getText().toString());
        // The restored query still filters, matching titles ignoring case, each row under its
        // month header.
        assertEquals(Arrays.asList("March", JOSEPH, "October", "Novena to Saint Jude", "January",
                "Novena to Saint John Bosco"), rows(novenas, true));
    }

    @Test
    public void todayShowsTheUsersNovenasThenRecommendations() throws Exception {
        // The first two devotions by priority then date from today on (Saint Anthony, priority 1,
        // started six days ago), leaving out the user's own without replacing them.
        UserProfile user = user();
        Main_Activity main = startMain();
        TodayFragment today = (TodayFragment) shown(main);
        // With no novenas of their own the user sees the empty message, then two recommendations.
        assertEquals(Arrays.asList("Today", "You are not praying a novena yet. Start one today!", "Recommended",
                THERESE, CHRISTMAS, SEE_ALL), rows(today, true));

        // A devotion at day 0, not finished, is listed as upcoming.
        Backend.userDevotion(user.getObjectId(), ASSUMPTION, 0, false);
        pullToRefresh(today, "Upcoming");
        assertEquals(Arrays.asList("Upcoming", ASSUMPTION, "Recommended", THERESE, CHRISTMAS, SEE_ALL), rows(today, true));

        Backend.userDevotion(user.getObjectId(), THERESE, 2, false);
        Backend.userDevotion(user.getObjectId(), LOURDES, 9, true);
        // Therese, now at day 2, moves under Today; Lourdes, finished at day 9, shows nowhere.
        pullToRefresh(today, "Today");
        assertEquals(Arrays.asList("Today", THERESE + " | Last prayed: day 2", "Upcoming",
                ASSUMPTION + " | August 6 to August 14", "Recommended", CHRISTMAS + " | December 16 to December 24",
                SEE_ALL), rows(today, false));

        // An in-progress novena opens the praying screen, a recommended one the novena screen.
        assertEquals(Praying_Activity.class.getName(), tap(today, THERESE));
        assertEquals(Novena_Activity.class.getName(), tap(today, CHRISTMAS));
        // See all starts no activity; it switches to the Novenas tab.
        tap(today, SEE_ALL);
        Host.idleUntil("the Novenas tab", () -> shown(main) instanceof DevotionListFragment, 10000);
        assertEquals(R.id.navigation_novenas, main.bottomNavigation.getSelectedItemId());
    }

    @Test
    public void novenasAreGroupedByMonthSearchedAndRefreshed() throws Exception {
        UserProfile user = user();
        Main_Activity main = startMain();
        DevotionListFragment novenas = tab(main, R.id.navigation_novenas, DevotionListFragment.class);
        List<String> rows = rows(novenas, false);
        List<Devotion> devotions = ((MasterObject) main.getApplication()).getDevotions();
        SimpleDateFormat month = new SimpleDateFormat("MMMM");
        // Unfiltered, the list alternates a month header and a devotion row, in the order of the
        // application's devotions.
        for (int i = 0; i < devotions.size(); i++) {
            assertEquals(month.format(devotions.get(i).getStartDate()), rows.get(2 * i));
            assertTrue(rows.get(2 * i + 1).startsWith(devotions.get(i).getTitle() + " | "));
        }
        // 12 devotions, each with its own header and row, give 24 rows.
        assertEquals(24, rows.size());
        // At patron level 0 Saint Anne's novena is marked locked.
        assertTrue(rows.contains(ANNE + " | July 17 to July 25 | Locked"));

        // Focusing the search field shows the cancel button.
        novenas.searchEditText.requestFocus();
        assertEquals(View.VISIBLE, novenas.cancelButton.getVisibility());
        // The query is trimmed and matched ignoring case.
        type(novenas, "  LADY ");
        assertEquals(Arrays.asList("February", LOURDES, "May", FATIMA), rows(novenas, true));
        type(novenas, "");
        assertEquals(24, rows(novenas, true).size());
        type(novenas, "christmas");
        // Cancel clears the text and hides the button, restoring the full list.
        novenas.cancelButton.performClick();
        type(novenas, null);
        assertEquals("", novenas.searchEditText.getText().toString());
        assertEquals(View.GONE, novenas.cancelButton.getVisibility());
        assertEquals(24, rows(novenas, true).size());

        // Patron level 2 is set on the server, so the refresh must fetch it before Saint Anne
        // unlocks.
        Backend.rest("PUT", "/users/" + user.getObjectId(), new JSONObject().put("patronLevel", 2));
        // Waits until the Saint Anne row appears without the Locked label.
        pullToRefresh(novenas, ANNE + " | July 17 to July 25");
        assertEquals(Novena_Activity.class.getName(), tap(novenas, JOSEPH));

        // Devotions of one month share its header wherever they stand; undated ones are left out.
        devotions = ((MasterObject) main.getApplication()).getDevotions();
        Devotion first = devotions.get(0), last = devotions.get(11);
        // The last devotion is given the first one's start date and the second loses its date.
        last.put("startDate", first.getStartDate());
        devotions.get(1).remove("startDate");
        novenas.refresh();
        rows = rows(novenas, true);
        assertEquals(Arrays.asList(first.getTitle(), last.getTitle()), rows.subList(1, 3));
        // 24 rows less the undated devotion's header and row, less the header the last devotion
        // now shares, leave 21.
        assertEquals(21, rows.size());
    }

    @Test
    public void profileShowsProgressAndCompletedNovenas() throws Exception {
        // Two finished novenas, so the profile list has two entries.
        UserProfile user = user(FATIMA, LOURDES);
        user.setDaysPrayed(18);
        user.save();
        Main_Activity main = startMain();
        ProfileFragment profile = tab(main, R.id.navigation_profile, ProfileFragment.class);
        assertEquals("18", profile.daysPrayedText.getText().toString());
        // The counter shows the stored novenasPrayed, 0, not the number of finished records.
        assertEquals("0", profile.novenasPrayedText.getText().toString());
        // The patron label is hidden at level 0.
        assertEquals(View.GONE, profile.patronLevelText.getVisibility());
        // Both records are finished together, so one formatted date fits both rows.
        Date finished = ((MasterObject) main.getApplication()).userDevotions.get(0).getFinishedAt();
        String date = new SimpleDateFormat("MMM d yyyy").format(finished);
        List<View> rows = Host.rows(profile.recyclerView);
        assertEquals(Arrays.asList(LOURDES + " | " + date, FATIMA + " | " + date), texts(rows, false));
        // Fatima's thumbnail loads from the network; Lourdes keeps the placeholder.
        Host.idleUntil("Fatima's thumbnail", () -> !placeholder(rows.get(1)), 20000);
        assertTrue(placeholder(rows.get(0)));

        rows.get(1).performClick();
        Profile_Completed_Activity completed = Host.launch(Host.nextStartedActivity(5000));
        // The completed screen states the nine days and the finish date in long form.
        assertEquals(Arrays.asList(FATIMA, "You prayed this novena in 9 days and completed it on "
                + new SimpleDateFormat("MMMM dd yyyy").format(finished) + ".", "Close"), Host.texts(completed.getWindow().getDecorView()));

        profile.becomeMemberButton.performClick();
        // The membership screen is told it was opened from the profile.
        assertEquals("profile", Host.nextStartedActivity(5000).getStringExtra("extra_launch_source"));

        user.setPatronLevel(3);
        user.save();
        // Leaving and returning rebuilds the profile from the saved level 3.
        tab(main, R.id.navigation_today, TodayFragment.class);
        profile = tab(main, R.id.navigation_profile, ProfileFragment.class);
        assertEquals("Blessed Patron", profile.patronLevelText.getText().toString());
        assertEquals(View.GONE, profile.becomeMemberButton.getVisibility());
    }

    @Test
    public void becomingAMemberAsksForAnEmailFirst() throws Exception {
        // An anonymous user is logged in and waited on synchronously.
        Task<ParseUser> login = ParseAnonymousUtils.logInInBackground();
        login.waitForCompletion();
        ParseUser anonymous = login.getResult();
        anonymous.put("emailSubscribed", true);
        anonymous.save();
        ProfileFragment profile = tab(startMain(), R.id.navigation_profile, ProfileFragment.class);

        profile.becomeMemberButton.performClick();
        // Declining the email still opens the membership screen.
        emailDialog(null).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(NewMember_Activity.class.getName(), started());

        profile.becomeMemberButton.performClick();
        AlertDialog asked = emailDialog("not-an-email");
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An invalid address starts nothing; the dialog is shown again.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AlertDialog again = emailDialog(null);
        // The dialog shown again is a new one that keeps the typed text.
        assertNotSame(asked, again);
        assertEquals("not-an-email", ((EditText) again.findViewById(R.id.email)).getText().toString());

        String email = Backend.uniqueEmail("member");
        emailDialog(email).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(NewMember_Activity.class.getName(), started());
        // The valid address is saved on the anonymous user's record in the background, so the test
        // polls the backend.
        Host.idleUntil("the email saved", () -> email.equals(Backend.find("_User",
                "{\"objectId\":\"" + anonymous.getObjectId() + "\"}").optJSONObject(0).optString("email")), 20000);
    }

    @Test
    public void novenaScreenShowsTheNovenaAndWhatTheUserMayDo() throws Exception {
        UserProfile user = Backend.signUp(Backend.uniqueEmail("novena"), "secret1");
        Novena_Activity novena = open(JOSEPH, false);
        JSONObject seeded = Backend.devotion(JOSEPH);
        // The novena body shows title, date range, history and intro prayer, the last two as
        // seeded.
        assertEquals(Arrays.asList(JOSEPH, "March 10 to March 18", seeded.getString("history"), seeded.getString("introPrayer")),
                Host.texts(novena.findViewById(R.id.novena_fragment_container)));
        assertEquals("Pray this novena", action(novena).getText().toString());
        // The title shows in the toolbar only once it is collapsed.
        CollapsingToolbarLayout collapsing = novena.findViewById(R.id.novena_collapsing_toolbar);
        AppBarLayout appBar = novena.findViewById(R.id.novena_app_bar);
        appBar.setExpanded(false, false);
        Host.idleUntil("the collapsed title", () -> JOSEPH.equals(collapsing.getTitle()), 5000);
        appBar.setExpanded(true, false);
        // Expanded, the collapsing toolbar's title is a single space.
        Host.idleUntil("the expanded title", () -> " ".equals(collapsing.getTitle()), 5000);

        ViewGroup toolbar = novena.findViewById(R.id.novena_toolbar);
        // Clicks every image button in the toolbar, the up button among them, which finishes the
        // screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(novena.isFinishing());

        Novena_Activity bundle = open(ANNE, false);
        // A locked novena offers unlocking, which opens the membership screen from the novena
        // screen.
        assertEquals("Unlock novena", action(bundle).getText().toString());
        action(bundle).performClick();
        assertEquals("novena", Host.nextStartedActivity(5000).getStringExtra("extra_launch_source"));

        // In view-only mode the action only shows the novena and closes the screen.
        Novena_Activity viewOnly = open(ANNE, true);
        assertEquals("Show novena", action(viewOnly).getText().toString());
        action(viewOnly).performClick();
        assertTrue(viewOnly.isFinishing());

        user.setPatronLevel(2);
        user.save();
        // Patron level 2 unlocks Saint Anne's novena for praying.
        assertEquals("Pray this novena", action(open(ANNE, false)).getText().toString());
        // A novena the user already has: no action bar.
        ((MasterObject) RuntimeEnvironment.getApplication()).sort(Collections.singletonList(devotion(JOSEPH)));
        assertEquals(View.GONE, open(JOSEPH, false).findViewById(R.id.novena_action_bottom_bar).getVisibility());
    }

    /** Signs up a user with the newsletter already subscribed, who has finished these novenas. */
    private static UserProfile user(String... finished) throws Exception {
        UserProfile user = Backend.signUp(Backend.uniqueEmail("main"), "secret1");
        user.put("emailSubscribed", true);
        user.save();
        for (String title : finished) {
            // Each finished novena is recorded at day 9.
            Backend.userDevotion(user.getObjectId(), title, 9, true);
        }
        return user;
    }

    private Main_Activity startMain() {
        controller = Robolectric.buildActivity(Main_Activity.class).setup();
        return loaded(controller.get());
    }

    private static Main_Activity loaded(Main_Activity main) {
        // Loaded means the loading dialog is gone and the current tab's fragment exists and is
        // resumed.
        Host.idleUntil("the main screen", () -> main.loadingDialog == null && shown(main) != null && shown(main).isResumed(), 60000);
        return main;
    }

    private static Fragment shown(Main_Activity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment_container);
    }

    private static <T extends Fragment> T tab(Main_Activity main, int id, Class<T> type) {
        // Clicking the bottom navigation item's view switches the tab.
        main.findViewById(id).performClick();
        Host.idleUntil("tab " + type.getSimpleName(), () -> type.isInstance(shown(main)) && shown(main).isResumed(), 10000);
        return type.cast(shown(main));
    }

    /** Types into the search field (null: types nothing) and lets the debounce pass. */
    private static void type(LoadingListFragment list, String text) {
        if (text != null) {
            list.searchEditText.setText(text);
        }
        // The main looper is run for 250 ms, enough for the search debounce to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    private static void pullToRefresh(LoadingListFragment list, String newRow) {
        // Calling onRefresh directly does not show the indicator, so it is set first; the wait
        // then ends when it turns off.
        list.swipeRefreshLayout.setRefreshing(true);
        list.onRefresh();
        // The reload is done only when the indicator is off and the expected row text is present.
        Host.idleUntil("the list reloaded", () -> !list.swipeRefreshLayout.isRefreshing()
                && texts(Host.rows(list.recyclerView), false).contains(newRow), 30000);
    }

    private static List<String> rows(LoadingListFragment list, boolean titles) {
        return texts(Host.rows(list.recyclerView), titles);
    }

    private static List<String> texts(List<View> rows, boolean titles) {
        List<String> texts = new ArrayList<>();
        // With titles, only a row's first text is kept; otherwise all its texts are joined.
        rows.forEach(r -> texts.add(titles ? Host.texts(r).get(0) : String.join(" | ", Host.texts(r))));
        return texts;
    }

    private static String tap(LoadingListFragment list, String title) {
        // Clicks the first row whose first text equals the title; get() throws when no row
        // matches.
        Host.rows(list.recyclerView).stream().filter(r -> Host.texts(r).get(0).equals(title)).findFirst().get().performClick();
        // See all changes tab and starts nothing, so no class name is read.
        return title.equals(SEE_ALL) ? null : started();
    }

    private static String started() {
        return Host.nextStartedActivity(5000).getComponent().getClassName();
    }

    private static Devotion devotion(String title) throws Exception {
        // A blocking query for the first devotion with this title.
        return ParseQuery.getQuery(Devotion.class).whereEqualTo("title", title).getFirst();
    }

    private static Novena_Activity open(String title, boolean viewOnly) throws Exception {
        Intent intent = Novena_Activity.createIntent(RuntimeEnvironment.getApplication(), devotion(title));
        // isReShowingHistory opens the screen in view-only mode.
        return Host.launch(intent.putExtra("isReShowingHistory", viewOnly));
    }

    private static TextView action(Novena_Activity novena) {
        return novena.findViewById(R.id.primary_action_button);
    }

    private static boolean placeholder(View row) {
        ImageView thumbnail = row.findViewById(R.id.profile_cardview_thumbnail);
        // A thumbnail counts as a placeholder only while its drawable was made from the
        // placeholder resource.
        return shadowOf(thumbnail.getDrawable()).getCreatedFromResId() == R.drawable.placeholder_image;
    }

    private static AlertDialog emailDialog(String email) {
        // The latest dialog must be showing; a non-null email is typed into its field.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        if (email != null) {
            ((EditText) dialog.findViewById(R.id.email)).setText(email);
        }
        return dialog;
    }
}

/*
 * Tests of Main_Activity's start-up under Robolectric, against the backend reached through
 * Backend. Users and UserDevotion rows are made over REST first, and the activity is then built so
 * that its load, or its dialogs and redirects, can be observed. The loaded state is read from the
 * MasterObject application and from the Today tab's list. Failed loads are driven by calling the
 * Parse callbacks directly with a ParseException. The newsletter prompt's timing is controlled
 * through the SharedPreferences value written by setLastPrompt.
 */
package com.jalberel.praythecatholicnovenaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalberel.praythecatholicnovenaapp.Main_ViewPager.Main_Activity;
import com.jalberel.praythecatholicnovenaapp.Newsletter.NewsletterActivity;
import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject;
import com.parse.ParseException;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import app.model.Devotion;
import app.model.UserDevotion;
import app.model.UserProfile;
import app.novena.parse.DevotionsNotificationCallback;
import app.novena.parse.ParseController;
import app.novena.parse.ResultHandler;
import app.novena.parse.UserDataLoadCallback;
import app.novena.parse.UserLoadCallback;
import app.today.TodayFragment;
import testsupport.AppTest;
import testsupport.Backend;
import testsupport.Host;

/** Main_Activity's start: the data load for a returning user, offline, and the newsletter prompt. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest extends AppTest {

    @Test
    public void returningUserSeesNovenasAndRecommendationsOnToday() throws Exception {
        // Marking the user as subscribed keeps the newsletter prompt, which the tests below show
        // for unsubscribed users, out of this start.
        UserProfile user = Backend.signUp(Backend.uniqueEmail("returning"), "secret");
        user.put("emailSubscribed", true);
        user.save();
        addUserDevotion(user, "Novena to Saint Jude", 3, false);
        addUserDevotion(user, "Novena to Our Lady of Lourdes", 0, false);
        // Day 9 with finishedAt: a finished novena, kept apart from the two in progress.
        addUserDevotion(user, "Novena to Saint Joseph", 9, true);

        Main_Activity activity = Robolectric.buildActivity(Main_Activity.class).setup().get();
        // The loading dialog is already showing once setup's create, start and resume return.
        assertTrue(activity.loadingDialog.isShowing());

        List<String> rows = new ArrayList<>();
        // Rows are refilled on every poll. The wait ends only when the dialog is cleared and the
        // Jude row has been bound.
        Host.idleUntil("the Today tab to show the user's novenas", () -> {
            rows.clear();
            rows.addAll(todayRows(activity));
            return activity.loadingDialog == null && rows.contains("Novena to Saint Jude");
        }, 60000);

        MasterObject app = (MasterObject) activity.getApplication();
        // Every Devotion row on the server is loaded, and novenas holds the same number of
        // entries.
        assertEquals(Backend.find("Devotion", null).length(), app.devotions.size());
        assertEquals(app.devotions.size(), app.novenas.size());
        // Only the two unfinished novenas count as the user's devotions, and the finished Joseph
        // row comes first in userDevotions.
        assertEquals(new HashSet<>(Arrays.asList("Novena to Saint Jude", "Novena to Our Lady of Lourdes")),
                titles(app.getUserDevotions()));
        assertEquals(2, app.userNovenas.size());
        assertEquals("Novena to Saint Joseph", app.userDevotions.get(0).getDevotion().getTitle());

        // Started novenas under Today, the one not begun under Upcoming, then as recommendations the
        // first two devotions (in recommendation order) still to come, less the user's own.
        long today = new DateTime().withMillisOfDay(0).getMillis();
        // The first two upcoming devotions are taken before the user's own are dropped, so fewer
        // than two may remain; the next line needs at least one.
        List<String> recommended = app.novenas.stream().filter(d -> d.getNextOccurrenceMillis() >= today)
                .limit(2).filter(d -> !app.getUserDevotions().contains(d)).map(Devotion::getTitle)
                .collect(Collectors.toList());
        assertFalse(recommended.isEmpty());
        List<String> expected = new ArrayList<>(Arrays.asList(
                "Today", "Novena to Saint Jude", "Upcoming", "Novena to Our Lady of Lourdes", "Recommended"));
        expected.addAll(recommended);
        expected.add("See all novenas");
        // Keeps only the expected texts, in the order shown, so other row texts do not affect the
        // comparison.
        List<String> shown = rows.stream().filter(expected::contains).collect(Collectors.toList());
        assertEquals(expected, shown);
    }

    @Test
    public void offlineStartShowsNoConnectionAndOkClosesTheApp() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the start treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Main_Activity activity = Robolectric.buildActivity(Main_Activity.class).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains("No connection"));
        // The offline path never creates the loading dialog.
        assertNull(activity.loadingDialog);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil("the dialog to close", () -> !dialog.isShowing(), 5000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedUserOrNovenaLoadReachesTheCallerAndTheMainScreenAndKeepsTheNovenas() {
        // created only: a new user's start shows the loading dialog and waits
        Main_Activity activity = Robolectric.buildActivity(Main_Activity.class).create().get();
        // A placeholder devotion is preset, so the test can show that failed loads leave the list
        // unchanged.
        MasterObject app = (MasterObject) activity.getApplication();
        UserDevotion kept = new UserDevotion();
        app.setUserDevotions(Collections.singletonList(kept));
        // The controller is wired to the application field by hand, and its callbacks are then
        // driven directly.
        ParseController controller = new ParseController(app);
        controller.masterObject = app;
        List<Throwable> errors = new ArrayList<>();
        // Records null for success and the exception for failure.
        ResultHandler<Boolean> caller = (ok, e) -> errors.add(ok ? null : e);
        ParseException offline = new ParseException(ParseException.CONNECTION_FAILED, "i/o failure");
        Runnable userLoad = () -> new UserDataLoadCallback(new UserLoadCallback(controller, caller), new UserProfile())
                .done(null, offline);
        Runnable novenaLoad = () -> new DevotionsNotificationCallback(controller, caller).done(null, offline);

        userLoad.run();
        novenaLoad.run();
        // Each failure reaches the caller once, in call order.
        assertEquals(Arrays.asList(offline, offline), errors);
        assertEquals(Collections.singletonList(kept), app.userNovenas);

        // On the main screen the error takes the loading dialog's place.
        controller.showingMain = true;
        controller.mainActivity = activity;
        for (Runnable load : new Runnable[] {userLoad, novenaLoad}) {
            // The loading dialog is shown again before each load, so each load's own clearing is
            // checked.
            activity.showLoadingDialog();
            load.run();
            assertNull(activity.loadingDialog);
            assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("i/o failure"));
        }
    }

    @Test
    public void unsubscribedUserPromptedOverAMonthAgoGetsTheNewsletter() throws Exception {
        Backend.signUp(Backend.uniqueEmail("unsubscribed"), "secret");
        // 31 days is past the 30-day gap, so this start should prompt.
        setLastPrompt(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31));

        Main_Activity activity = Robolectric.buildActivity(Main_Activity.class).setup().get();

        // The newsletter screen opens in place of the main screen, which finishes.
        Intent next = Host.nextStartedActivity(30000);
        assertEquals(NewsletterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        NewsletterActivity newsletter = Host.launch(next);
        assertTrue(Host.texts(newsletter.getWindow().getDecorView())
                .contains(newsletter.getString(R.string.newsletter_body)));
    }

    @Test
    public void newsletterPromptRepeatsOnlyAfterThirtyDays() throws Exception {
        // With no stored prompt time, this new user counts as never prompted.
        Backend.signUp(Backend.uniqueEmail("prompted"), "secret");

        // Never prompted: prompts.
        Main_Activity never = Robolectric.buildActivity(Main_Activity.class).setup().get();
        assertEquals(NewsletterActivity.class.getName(),
                Host.nextStartedActivity(30000).getComponent().getClassName());
        assertTrue(never.isFinishing());

        // Prompted 29 days ago: the app loads instead.
        setLastPrompt(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(29));
        Main_Activity recent = Robolectric.buildActivity(Main_Activity.class).setup().get();
        Host.idleUntil("the data to load", () -> recent.loadingDialog == null, 60000);
        assertFalse(recent.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static void addUserDevotion(UserProfile user, String title, int lastPrayedDay, boolean finished)
            throws Exception {
        // Fixed dates are enough here because only whether a row is finished matters to these
        // tests.
        JSONObject body = new JSONObject()
                .put("userRef", Backend.pointer("_User", user.getObjectId()))
                .put("devotionRef", Backend.pointer("Devotion", Backend.devotion(title).getString("objectId")))
                .put("lastPrayedDay", lastPrayedDay)
                .put("startedAt", new JSONObject().put("__type", "Date").put("iso", "2026-01-01T08:00:00.000Z"));
        if (finished) {
            body.put("finishedAt", new JSONObject().put("__type", "Date").put("iso", "2026-01-10T08:00:00.000Z"));
        }
        Backend.rest("POST", "/classes/UserDevotion", body);
    }

    private static void setLastPrompt(long millis) {
        // commit writes synchronously, so the value is in place before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("PRAY", Context.MODE_PRIVATE).edit()
                .putLong("NewsletterLastPromptDateKey", millis).commit();
    }

    private static HashSet<String> titles(List<Devotion> devotions) {
        HashSet<String> titles = new HashSet<>();
        for (Devotion devotion : devotions) {
            titles.add(devotion.getTitle());
        }
        return titles;
    }

    /** The texts of the Today tab's rows, all of them bound (the list is laid out tall). */
    private static List<String> todayRows(Main_Activity activity) {
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentById(R.id.activity_main_fragment_container);
        // An empty list lets the caller keep polling until the Today tab is shown and has a view.
        if (!(fragment instanceof TodayFragment) || fragment.getView() == null) {
            return new ArrayList<>();
        }
        RecyclerView list = ((TodayFragment) fragment).recyclerView;
        // Exact measure specs of 1080 by 10000 lay the list out so the RecyclerView binds its rows
        // without an attached window.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        return Host.texts(list);
    }
}

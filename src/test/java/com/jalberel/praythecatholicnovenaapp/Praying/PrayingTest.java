/*
 * Tests for the praying pager, its completion screen and its menu, run under Robolectric against
 * the backend reached through Backend. Before each test a fresh user is signed up. Each test then
 * creates its UserDevotion rows over REST with userDevotion and opens Praying_Activity through
 * open, which waits until the current day's page has a view. Pages are found with page and read
 * with body. Saves finish asynchronously, so serverCopy polls the stored row until a predicate
 * holds and hands back that row.
 */
package com.jalberel.praythecatholicnovenaapp.Praying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.work.Data;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import app.model.UserDevotion;
import app.model.UserProfile;
import app.praying.PlayStoreClickListener;
import app.praying.PrayingFragment;
import app.praying.RatingPromptRunnable;
import app.reminders.ReminderAlarmScheduler;
import com.jalberel.praythecatholicnovenaapp.Main_ViewPager.Main_Activity;
import com.jalberel.praythecatholicnovenaapp.Novenas.Novena_Activity;
import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject;
import com.jalberel.praythecatholicnovenaapp.R;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import github.chenupt.springindicator.SpringIndicator;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import testsupport.AppTest;
import testsupport.Backend;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class PrayingTest extends AppTest {
    static final String JOSEPH = "Novena to Saint Joseph"; // has an image
    static final String JUDE = "Novena to Saint Jude";
    /**
     * Set before every test by signUp; userDevotion links each new row to this user, and the
     * counts check reads this user's row.
     */
    UserProfile user;

    @Before
    public void signUp() throws Exception {
        // A unique email per test keeps each sign-up from colliding with accounts left by earlier
        // runs.
        user = Backend.signUp(Backend.uniqueEmail("praying"), "secret1");
    }

    @Test
    public void showsTheImageAndOnePagePerDayOpeningAtTheNextDay() throws Exception {
        // lastPrayedDay 3, started 20 days ago. Page indexes are zero-based (index i is day i +
        // 1), so the pager should open at index 3, which is day 4, the day after the last one
        // prayed.
        Praying_Activity activity = open(userDevotion(JOSEPH, 3, 20));
        ImageView image = activity.findViewById(R.id.toolbarImage_praying);
        // The toolbar image arrives asynchronously, so the test polls for up to 30 s until a
        // drawable is set.
        Host.idleUntil("the devotion image", () -> image.getDrawable() != null, 30000);

        assertEquals(9, activity.getPagerAdapter().getCount());
        assertEquals(3, activity.getViewPager().getCurrentItem());
        PrayingFragment today = page(activity, 3);
        assertEquals(JOSEPH, ((TextView) today.getView().findViewById(R.id.praying_header)).getText().toString());
        JSONObject devotion = Backend.devotion(JOSEPH);
        // Expected body for index 3: the intro prayer, a blank line, dailyPrayers[3] with each
        // U+2028 line separator turned into a newline, a blank line, then the concluding prayer
        // and a trailing newline.
        assertEquals(devotion.getString("introPrayer") + "\n\n"
                + devotion.getJSONArray("dailyPrayers").getString(3).replace("\u2028", "\n") + "\n\n"
                + devotion.getString("concludingPrayer") + "\n", body(today));
        // Only the current day's button is enabled; the pages before and after it are read-only.
        assertTrue(today.completeButton.isEnabled());
        assertFalse(page(activity, 2).completeButton.isEnabled());
        assertFalse(page(activity, 4).completeButton.isEnabled());

        // The indicator has one child per page, and its selection is tied to the pager in both
        // directions: moving the pager reselects a child, and clicking a child moves the pager.
        SpringIndicator indicator = activity.findViewById(R.id.indicator);
        assertEquals(9, indicator.getChildCount());
        assertTrue(indicator.getChildAt(3).isSelected());
        activity.getViewPager().setCurrentItem(5);
        assertTrue(indicator.getChildAt(5).isSelected());
        assertFalse(indicator.getChildAt(3).isSelected());
        indicator.getChildAt(0).performClick();
        assertEquals(0, activity.getViewPager().getCurrentItem());
    }

    @Test
    public void completingADayRecordsItAndOpensTheCompletionScreen() throws Exception {
        // Day one of a novena not started yet.
        UserDevotion first = userDevotion(JUDE, 0, -1);
        // startedDaysAgo -1 leaves startedAt unset and lastPrayedDay is 0, so open lands on index
        // 0, which is day 1.
        Praying_Activity activity = open(first);
        page(activity, 0).completeButton.performClick();
        MasterObject master = (MasterObject) activity.getApplication();
        // The application's in-memory list already holds the new day before any server copy is
        // checked.
        assertEquals(1, master.userNovenas.get(master.userNovenas.indexOf(first)).getLastPrayedDay());
        // Completing a day starts the completion screen, with the finished day number in the
        // lastDayPrayed extra.
        Intent done = Host.nextStartedActivity(30000);
        assertEquals(1, done.getIntExtra("lastDayPrayed", 0));
        assertTrue(Host.texts(Host.launch(done).getWindow().getDecorView()).contains("Great job!"));
        // The first completion must also store startedAt; finishedAt must stay absent until day 9.
        JSONObject stored = serverCopy(first, o -> o.optInt("lastPrayedDay") == 1 && o.has("startedAt"));
        assertFalse(stored.has("finishedAt"));

        // Day nine, eight days after the start: the feast day.
        UserDevotion last = userDevotion(JOSEPH, 8, 8);
        activity = open(last);
        page(activity, 8).completeButton.performClick();
        done = Host.nextStartedActivity(30000);
        assertTrue(done.getBooleanExtra("isFeastDay", false));
        Praying_Completed completed = Host.launch(done);
        // Built with the same pattern and default locale as the sentence it is checked against.
        String today = new SimpleDateFormat("MMMM dd yyyy", Locale.getDefault()).format(new Date());
        assertTrue(Host.texts(completed.getWindow().getDecorView()).containsAll(List.of("Happy feast day!", JOSEPH,
                "You prayed this novena for 9 days and finished it on " + today + ".")));
        serverCopy(last, o -> o.optInt("lastPrayedDay") == 9 && o.has("finishedAt"));
        // This test completes two days (day 1 of Jude, day 9 of Joseph) and finishes one novena,
        // so the user's row must reach daysPrayed 2 and novenasPrayed 1.
        Host.idleUntil("the user's counts", () -> {
            JSONObject stats = Backend.rest("GET", "/users/" + user.getObjectId(), null);
            return stats.optInt("daysPrayed") == 2 && stats.optInt("novenasPrayed") == 1;
        }, 30000);
    }

    /**
     * totalDays counts the days since the start, plus one, and the catch-up check caps it at
     * nine. On time (days one and nine) is in the completing-a-day test.
     */
    @Test
    public void catchUpCountsDaysSinceTheStartCappedAtNine() throws Exception {
        // One behind: started yesterday, so day 2 is due; finishing day 1 needs no alert.
        Praying_Activity activity = open(userDevotion(JUDE, 0, 1));
        // Started 1 day ago, so totalDays is 1 + 1 = 2.
        assertEquals(2, activity.totalDays);
        // Recorded so the test can later show that neither of the next two completions opened a
        // dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        page(activity, 0).completeButton.performClick();
        assertEquals(1, Host.nextStartedActivity(30000).getIntExtra("lastDayPrayed", 0));

        // Ten days ago gives 11, capped at 9: finishing day 8 is one behind, no alert.
        activity = open(userDevotion(JUDE, 7, 10));
        // The field keeps the uncapped 10 + 1 = 11. Only the catch-up check caps it at 9, so
        // finishing day 8 leaves it one behind.
        assertEquals(11, activity.totalDays);
        page(activity, 7).completeButton.performClick();
        assertEquals(8, Host.nextStartedActivity(30000).getIntExtra("lastDayPrayed", 0));
        // Neither completion above added a dialog.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // More behind: five days ago, day 6 is due; the alert shows and the pager moves on.
        UserDevotion behind = userDevotion(JUDE, 1, 5);
        activity = open(behind);
        // 5 + 1 = 6 days due. Finishing day 2 leaves it four behind, which shows the alert instead
        // of starting the completion screen.
        assertEquals(6, activity.totalDays);
        page(activity, 1).completeButton.performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(alert.getWindow().getDecorView()).containsAll(
                List.of("Day 2 Complete!", "Keep praying to catch up to day 6!")));
        // Confirming the alert moves the pager to index 2, which is day 3, and starts no activity.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Praying_Activity pager = activity;
        Host.idleUntil("the next day", () -> pager.getViewPager().getCurrentItem() == 2, 30000);
        assertTrue(page(activity, 2).completeButton.isEnabled());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        serverCopy(behind, o -> o.optInt("lastPrayedDay") == 2);
        // Each completed day's save ends by rescheduling the reminder: none may spill into the next test.
        Host.idleUntil("a reminder job per completed day", () -> Host.reminderJobs().size() == 3, 30000);
    }

    @Test
    public void aPagePastTheLastDayShowsIntroAndConclusionOnly() throws Exception {
        // A novena that has not been started; only its adapter is needed here.
        Praying_Activity activity = open(userDevotion(JUDE, 0, -1));
        // Index 9 is one past the nine days. The adapter still builds a fragment for it, which is
        // added by hand because the pager shows only nine pages.
        Fragment past = activity.getPagerAdapter().getItem(9);
        activity.getSupportFragmentManager().beginTransaction().add(past, "past").commitNow();
        JSONObject devotion = Backend.devotion(JUDE);
        // With no daily prayer for that index, the body is just the intro prayer, a blank line,
        // the concluding prayer and a newline.
        assertEquals(devotion.getString("introPrayer") + "\n\n" + devotion.getString("concludingPrayer") + "\n",
                body((PrayingFragment) past));
        assertFalse(((PrayingFragment) past).completeButton.isEnabled());
    }

    @Test
    public void completionScreenReturnsOffersTheNewsletterAndAfterAFeastDayTheStore() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A plain day, for a user with an email: no newsletter link, and Continue goes back.
        Praying_Completed plain = Host.launch(new Intent(app, Praying_Completed.class)
                .putExtra("novenaTitle", JUDE).putExtra("lastDayPrayed", 3));
        // The signed-up user has an email, so the newsletter button is hidden.
        assertEquals(View.GONE, plain.findViewById(R.id.pray_newsletter_bttn).getVisibility());
        plain.findViewById(R.id.primary_action_button).performClick();
        // After a plain day, Continue only finishes the screen.
        assertTrue(plain.isFinishing());

        // A feast day, for an anonymous user.
        ParseUser.logOut();
        // Replaces the emailed user with an anonymous one, the case that shows the newsletter
        // button below.
        bolts.Task<ParseUser> login = ParseAnonymousUtils.logInInBackground();
        Host.idleUntil("an anonymous user", login::isCompleted, 30000);
        Praying_Completed feast = Host.launch(new Intent(app, Praying_Completed.class).putExtra("novenaTitle", JUDE)
                .putExtra("lastDayPrayed", 9).putExtra("isFeastDay", true).putExtra("daysSinceStart", 2));
        View newsletter = feast.findViewById(R.id.pray_newsletter_bttn);
        assertEquals(View.VISIBLE, newsletter.getVisibility());
        newsletter.performClick();
        // An invalid address shows the error toast and leaves the dialog open with the typed text
        // kept.
        submitEmail("not-an-email");
        assertEquals(feast.getString(R.string.profile_email_dialog_error), ShadowToast.getTextOfLatestToast());
        assertEquals("not-an-email", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.email)).getText().toString());
        String email = Backend.uniqueEmail("newsletter");
        submitEmail(email);
        // A valid address shows the saved toast.
        assertEquals(feast.getString(R.string.profile_email_dialog_saved), ShadowToast.getTextOfLatestToast());
        String id = login.getResult().getObjectId();
        // The stored row of the anonymous user must gain the email with emailSubscribed set.
        Host.idleUntil("the subscription", () -> {
            JSONObject stored = Backend.rest("GET", "/users/" + id, null);
            return email.equals(stored.optString("email")) && stored.optBoolean("emailSubscribed");
        }, 30000);

        // The one-time rating prompt, 1.5 s in. Without a store app the store's web page opens.
        shadowOf((Application) app).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
        String market = "market://details?id=" + app.getPackageName();
        canOpen(web);
        // Moves the main looper forward 1.5 s so the delayed rating prompt is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(prompt.getWindow().getDecorView()).contains("Enjoying the app?"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the web URI resolves at this point, so the positive button opens the store's web
        // page.
        assertEquals(web, Host.nextStartedActivity(5000).getDataString());
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Running the prompt again shows no dialog, because it has already been shown once.
        new RatingPromptRunnable(feast).run();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // Once the market URI resolves too, the same listener opens it in place of the web page.
        canOpen(market);
        new PlayStoreClickListener(feast).onClick(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(market, Host.nextStartedActivity(5000).getDataString());

        // Continue after a feast day goes to the main screen's novenas.
        feast.findViewById(R.id.primary_action_button).performClick();
        // Continue after a feast day opens Main_Activity with the discover-new extra and finishes
        // this screen.
        Intent main = Host.nextStartedActivity(5000);
        assertEquals(Main_Activity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("extra_main_activity_launch_to_discover_new", false));
        assertTrue(feast.isFinishing());
    }

    @Test
    public void prayingMenuShowsTheNovenaEditsTheReminderDeletesAndGoesBack() throws Exception {
        // A started novena with day 2 prayed, 14 days after its start.
        UserDevotion userDevotion = userDevotion(JUDE, 2, 14);
        Praying_Activity activity = open(userDevotion);
        Context app = activity.getApplication();

        // The show menu item opens Novena_Activity for the same devotion, with its primary button
        // labelled show_novena.
        shadowOf(activity).clickMenuItem(R.id.action_novena_show);
        Novena_Activity novena = Host.launch(Host.nextStartedActivity(5000));
        assertEquals(JUDE, novena.devotion.getTitle());
        assertEquals(novena.getString(R.string.show_novena),
                ((TextView) novena.findViewById(R.id.primary_action_button)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_novena_edit_alarm);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the picker's confirm posted, so the reminder job is enqueued before it is
        // queried.
        shadowOf(Looper.getMainLooper()).idle();
        // The first job under the reminder tag is looked up, and its WorkSpec input is read from
        // WorkManager's database on a separate single thread.
        String workId = WorkManager.getInstance(app).getWorkInfosByTag("reminder_alarm_job_tag").get().get(0).getId().toString();
        Data input = Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(app)
                .getWorkDatabase().workSpecDao().getWorkSpec(workId).input).get();
        // The job carries the novena's object id and the picked time as zero-padded hours and
        // minutes, so 7:05 becomes "07:05".
        assertEquals(userDevotion.getObjectId(), input.getString("reminder_alarm_job_obj_id"));
        assertEquals("07:05", input.getString("reminder_alarm_job_initial_time"));
        JSONObject stored = serverCopy(userDevotion, o -> o.has("reminderDateTime"));
        // The stored ISO instant, converted to the default zone, must fall at 7:05.
        assertEquals(new LocalTime(7, 5),
                new DateTime(stored.getJSONObject("reminderDateTime").getString("iso")).toLocalTime());

        // An alarm built from the reminder's pending intent is set, so the delete below can be
        // shown to cancel it.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000,
                new ReminderAlarmScheduler(app).createNovenaPendingIntent(userDevotion));
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast appears only after the server delete completes, so the test polls for it.
        Host.idleUntil("the removal", () -> "Novena has been removed, you can always pray this novena again."
                .equals(ShadowToast.getTextOfLatestToast()), 30000);
        // The delete returns to Main_Activity with the refresh extra, removes the server row and
        // leaves no scheduled alarm.
        assertTrue(Host.nextStartedActivity(5000).getBooleanExtra("extra_main_activity_refresh_data", false));
        assertEquals(0, Backend.find("UserDevotion", new JSONObject().put("objectId", userDevotion.getObjectId()).toString()).length());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        // Back finishes the praying screen without starting another activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf((Application) app).getNextStartedActivity());
    }

    /**
     * Types into the email field of the latest dialog, presses its positive button, then idles the
     * main looper so posted work and toasts run before the caller's asserts.
     */
    static void submitEmail(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers an empty ResolveInfo for an ACTION_VIEW intent on the URI, so starting such an
     * intent succeeds while activity checking is on.
     */
    static void canOpen(String uri) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), new ResolveInfo());
    }

    // A user novena made on the server (startedDaysAgo < 0: not started), read as the app reads it.
    UserDevotion userDevotion(String title, int lastPrayedDay, int startedDaysAgo) throws Exception {
        // The Parse pointers tie the row to the test's user and to the devotion looked up by
        // title.
        JSONObject body = new JSONObject()
                .put("userRef", Backend.pointer("_User", user.getObjectId()))
                .put("devotionRef", Backend.pointer("Devotion", Backend.devotion(title).getString("objectId")))
                .put("lastPrayedDay", lastPrayedDay);
        // For example, startedDaysAgo 5 stores the current instant less five days, which open
        // turns into totalDays 6.
        if (startedDaysAgo >= 0) {
            body.put("startedAt", new JSONObject().put("__type", "Date")
                    .put("iso", Instant.now().minus(Duration.ofDays(startedDaysAgo)).toString()));
        }
        String id = Backend.rest("POST", "/classes/UserDevotion", body).getString("objectId");
        // Including devotionRef fills getDevotion, which open passes to the activity's intent.
        return ParseQuery.getQuery(UserDevotion.class).include("devotionRef").get(id);
    }

    static Praying_Activity open(UserDevotion userDevotion) {
        Praying_Activity activity = Host.launch(Praying_Activity.createIntent(
                RuntimeEnvironment.getApplication(), userDevotion.getDevotion(), userDevotion));
        // The pager creates its fragments after launch, so the test polls until the current day's
        // page exists with a view.
        Host.idleUntil("the day's page", () -> page(activity, activity.currentDay) != null, 30000);
        return activity;
    }

    /**
     * Searches the fragment manager because the pager owns the fragments. Returns null when no
     * fragment for that day exists yet or its view is gone.
     */
    static PrayingFragment page(Praying_Activity activity, int day) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PrayingFragment && ((PrayingFragment) fragment).dayIndex == day
                    && fragment.getView() != null) {
                return (PrayingFragment) fragment;
            }
        }
        return null;
    }

    static String body(PrayingFragment page) {
        return ((TextView) page.getView().findViewById(R.id.praying_body)).getText().toString();
    }

    /**
     * The one-element array carries the latest fetched row out of the lambda, so the caller gets
     * the row that satisfied the check.
     */
    static JSONObject serverCopy(UserDevotion userDevotion, java.util.function.Predicate<JSONObject> check) {
        JSONObject[] found = new JSONObject[1];
        Host.idleUntil("the stored progress", () -> check.test(found[0] = Backend.rest("GET",
                "/classes/UserDevotion/" + userDevotion.getObjectId(), null)), 30000);
        return found[0];
    }
}

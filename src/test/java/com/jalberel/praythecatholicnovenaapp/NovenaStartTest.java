/*
 * Tests starting a novena: the primary button on Novena_Activity saves a UserDevotion for the
 * current user and shows NovenaActionSheet. The tests then use the sheet to change the reminder
 * time, dismiss to Praying_Activity, share Branch links and add a calendar event. startNovena is
 * the shared entry point. It waits for the screen to have a user and then for the sheet's view,
 * and the other helpers click inside that sheet or its dialogs. Some tests fix the Joda clock, and
 * systemClock restores it after every test. The last test calls
 * ReminderAlarmScheduler.computeReminderTime directly with hand-built model objects.
 */
package com.jalberel.praythecatholicnovenaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.jalberel.praythecatholicnovenaapp.Novenas.Novena_Activity;
import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject;
import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Activity;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.model.Devotion;
import app.model.UserDevotion;
import app.model.UserProfile;
import app.novena.actions.NovenaActionSheet;
import app.reminders.ReminderAlarmScheduler;
import io.branch.referral.Branch;
import testsupport.AppTest;
import testsupport.Backend;
import testsupport.Host;

/** Starting a novena and its action sheet: reminder time, dismissal, sharing and the calendar. */
@RunWith(RobolectricTestRunner.class)
public class NovenaStartTest extends AppTest {
    private static final String BOSCO = "Novena to Saint John Bosco";
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void systemClock() {
        // Without this, a clock fixed in one test would change the reminder and calendar dates in
        // the tests after it.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void prayingOnANovenaSavesItForANewAnonymousUserAndShowsTheSheet() throws Exception {
        NovenaActionSheet sheet = startNovena(BOSCO);

        ParseUser user = ParseUser.getCurrentUser();
        // No user is signed in beforehand, so starting the novena has to create an anonymous Parse
        // user, and the sheet holds that same user.
        assertTrue(ParseAnonymousUtils.isLinked(user));
        assertEquals(user.getObjectId(), sheet.getUser().getObjectId());
        // The saved UserDevotion row is read back from the server, and its user and devotion
        // pointers are checked against the expected IDs.
        JSONObject saved = Backend.rest("GET", "/classes/UserDevotion/" + userDevotion(sheet).getObjectId(), null);
        assertEquals(user.getObjectId(), saved.getJSONObject("userRef").getString("objectId"));
        assertEquals(Backend.devotion(BOSCO).getString("objectId"), saved.getJSONObject("devotionRef").getString("objectId"));
        // The first text in the sheet's view is the novena title.
        assertEquals(BOSCO, Host.texts(sheet.getView()).get(0));
        // the first start is logged as started_first_novena, later ones as started_novena
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("HAS_STARTED_NOVENA", false));
    }

    @Test
    public void aPickedReminderTimeIsShownAndSavedAsTheUsersDefault() throws Exception {
        NovenaActionSheet sheet = startNovena(BOSCO);
        // Before any change the sheet shows the default reminder time of 8:00 AM.
        assertTrue(Host.texts(sheet.getView()).contains("8:00 AM"));

        click(sheet, R.id.novena_actions_edit_reminder_container);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(21, 30);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the picker's time-set callback so the sheet updates before its texts are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Host.texts(sheet.getView()).contains("9:30 PM"));
        String userId = sheet.getUser().getObjectId();
        // The sheet shows 9:30 PM, while the server stores the same time in 24-hour form as
        // "21:30". The save happens in the background, so the test polls for it.
        Host.idleUntil("the new default time", () -> "21:30".equals(
                Backend.rest("GET", "/users/" + userId, null).optString("defaultReminderTime")), 30000);
    }

    @Test
    public void dismissingTheSheetSchedulesTheReminderAndGoesOnToPraying() throws Exception {
        // Fixes now at 10 January 2026 at 9:00, so the reminder date below is computed from that
        // day.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 1, 10, 9, 0).getMillis());
        NovenaActionSheet sheet = startNovena(BOSCO);
        UserDevotion userDevotion = userDevotion(sheet);
        Activity activity = sheet.requireActivity();

        click(sheet, R.id.novena_actions_dismiss);

        // Dismissing the sheet starts Praying_Activity with newPrayer set and the same
        // UserDevotion, and finishes the novena screen.
        Intent praying = nextPraying();
        assertTrue(praying.getBooleanExtra("newPrayer", false));
        assertEquals(userDevotion.getObjectId(), praying.<UserDevotion>getParcelableExtra("userDevotion").getObjectId());
        assertTrue(activity.isFinishing());
        // not started yet: reminded on the novena's start day, at the user's time
        assertEquals(new DateTime(2026, 1, 22, 8, 0), userDevotion.getReminderDateTime());
        // The application object is a MasterObject, and its activeReminders set now holds this
        // devotion.
        assertTrue(((MasterObject) app).activeReminders.contains(userDevotion));
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag("reminder_alarm_job_tag").get();
        // A reminder job is queued in WorkManager under the reminder_alarm_job_tag tag.
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    @Test
    public void withNotificationsOffTheSheetOffersSettingsNotNowOrNever() throws Exception {
        // With notifications off, dismissing the sheet opens a dialog before going on to praying.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        SharedPreferences pray = app.getSharedPreferences("PRAY", Context.MODE_PRIVATE);

        NovenaActionSheet sheet = startNovena(BOSCO);
        AlertDialog dialog = dismissForDialog(sheet);
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains("Reminders are off"));
        // The positive button opens the app-notification settings screen for this package.
        click(dialog, Dialog.BUTTON_POSITIVE);
        Intent settings = Host.nextStartedActivity(5000);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // The same sheet is dismissed again and shows the dialog again. "Not now" raises the deny
        // count to 1 and then goes on to praying.
        click(dismissForDialog(sheet), Dialog.BUTTON_NEGATIVE); // not now
        assertEquals(1, pray.getInt("DenyChangeNotificationSettingsCount", 0));
        nextPraying();

        // A second novena start shows the dialog again; "never" sets the never flag and then goes
        // on to praying.
        click(dismissForDialog(startNovena(BOSCO)), Dialog.BUTTON_NEUTRAL); // never
        assertTrue(pray.getBoolean("NeverChangeNotificationSettings", false));
        nextPraying();

        // after three refusals it is not asked any more
        pray.edit().putBoolean("NeverChangeNotificationSettings", false).putInt("DenyChangeNotificationSettingsCount", 3).apply();
        sheet = startNovena(BOSCO);
        Dialog before = ShadowDialog.getLatestDialog();
        click(sheet, R.id.novena_actions_dismiss);
        // The latest dialog is still the old one, so no new dialog was shown.
        assertSame(before, ShadowDialog.getLatestDialog());
        nextPraying();
    }

    @Test
    public void forwardToAFriendAndInviteShareABranchLinkOfTheDevotionAndTheUser() throws Exception {
        // The Branch session has to be started before the sheet can build share links.
        NovenaActionSheet sheet = startBranchSession(startNovena(BOSCO));
        String devotionId = userDevotion(sheet).getDevotion().getObjectId();
        String userId = sheet.getUser().getObjectId();

        click(sheet, R.id.novena_actions_forward_to_friend);
        // Both entry points, the sheet and the praying screen's menu, share a chooser link that
        // carries the devotion and user IDs.
        assertSharedLink(Host.nextStartedActivity(30000), devotionId, userId);

        click(sheet, R.id.novena_actions_dismiss);
        Praying_Activity praying = Host.launch(nextPraying());
        shadowOf(praying).clickMenuItem(R.id.action_novena_forward_invite);
        assertSharedLink(Host.nextStartedActivity(30000), devotionId, userId);
    }

    @Test
    public void addToCalendarInsertsAnAllDayEventFromTheNextStartDateForNineDays() throws Exception {
        String joseph = "Novena to Saint Joseph";
        NovenaActionSheet sheet = startBranchSession(startNovena(joseph));
        // on its start day the novena starts today, in a leap year too; a day later, next year
        for (int[] day : new int[][] {{2026, 10, 2026}, {2028, 10, 2028}, {2026, 11, 2027}}) {
            // Each row is {year, day in March for now, expected start year}. For example, 11 March
            // 2026 has passed the 10 March start, so the event begins on 10 March 2027.
            DateTimeUtils.setCurrentMillisFixed(new DateTime(day[0], 3, day[1], 10, 0).getMillis());
            click(sheet, R.id.novena_actions_add_to_calendar);
            Intent event = Host.nextStartedActivity(30000);
            assertEquals(Intent.ACTION_INSERT, event.getAction());
            assertTrue(event.getBooleanExtra(Events.ALL_DAY, false));
            LocalDate start = new LocalDate(day[2], 3, 10);
            assertEquals(start.toDateTimeAtStartOfDay().getMillis(), event.getLongExtra("beginTime", 0));
            // The end is nine days after the start, at midnight: 10 March gives 19 March.
            assertEquals(start.plusDays(9).toDateTimeAtStartOfDay().getMillis(), event.getLongExtra("endTime", 0));
            assertEquals(joseph, event.getStringExtra(Events.TITLE));
            assertTrue(event.getStringExtra(Events.DESCRIPTION).startsWith(
                    "Pray this novena with Pray Novenas: " + app.getString(R.string.branch_api_url) + "l/"));
        }
    }

    @Test
    public void aStartedNovenaIsRemindedTodayOrTomorrowAndANewOneFromItsStartDay() {
        // Fixes now at 10 March 2026 at 12:00. The cases below set the start day and the time of
        // day.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 3, 10, 12, 0).getMillis());
        ReminderAlarmScheduler scheduler = new ReminderAlarmScheduler(app);
        UserProfile user = new UserProfile();
        Devotion today = new Devotion();
        // Only the month and day of startDate count: this 2025 date becomes 10 March 2026.
        today.put("startDate", new DateTime(2025, 3, 10, 12, 0).toDate());
        UserDevotion started = new UserDevotion();
        // A lastPrayedDay above zero is what marks this devotion as already started.
        started.setLastPrayedDay(3);
        // the user's 8:00 has passed today; a time of now has not; else the novena's own time
        assertEquals(new DateTime(2026, 3, 11, 8, 0), scheduler.computeReminderTime(user, started, today, null));
        // A given time of 12:00 equals now and is not treated as passed, so the reminder stays
        // today.
        assertEquals(new DateTime(2026, 3, 10, 12, 0), scheduler.computeReminderTime(user, started, today, new LocalTime(12, 0)));
        started.setReminderDateTime(new DateTime(2026, 3, 1, 21, 15));
        // A stored reminder's time of day, 21:15, is used on today's date and its old 1 March date
        // is dropped.
        assertEquals(new DateTime(2026, 3, 10, 21, 15), scheduler.computeReminderTime(user, started, today, null));
        // not started: on its start day this year, the next day when that time has passed
        assertEquals(new DateTime(2026, 3, 11, 8, 0), scheduler.computeReminderTime(user, new UserDevotion(), today, null));
        Devotion later = new Devotion();
        later.put("startDate", new DateTime(2025, 4, 2, 12, 0).toDate());
        // A start day of 2 April has not yet come this year, so the reminder is on 2 April 2026 at
        // the default 8:00.
        assertEquals(new DateTime(2026, 4, 2, 8, 0), scheduler.computeReminderTime(user, new UserDevotion(), later, null));
    }

    /** Opens the novena's screen, taps its primary button and returns the sheet it shows. */
    private NovenaActionSheet startNovena(String title) throws Exception {
        Devotion devotion = new ParseQuery<>(Devotion.class).whereEqualTo("title", title).getFirst();
        Novena_Activity activity = Host.launch(Novena_Activity.createIntent(app, devotion));
        // canPray turns true once the screen has a user, and only then is the primary button ready
        // to start the novena.
        Host.idleUntil("the novena's user", () -> activity.canPray, 30000);
        activity.findViewById(R.id.primary_action_button).performClick();
        // A one-element array lets the polling lambda store the fragment it finds.
        NovenaActionSheet[] sheet = new NovenaActionSheet[1];
        Host.idleUntil("the action sheet", () -> (sheet[0] = (NovenaActionSheet) activity.getSupportFragmentManager()
                .findFragmentByTag("novena_added_sheet")) != null && sheet[0].getView() != null, 30000);
        return sheet[0];
    }

    /** Starts Branch's session, as Main_Activity does when the app starts. */
    private static NovenaActionSheet startBranchSession(NovenaActionSheet sheet) {
        boolean[] started = {false};
        // The callback only sets the flag, so the wait ends whether or not the session reports an
        // error.
        Branch.sessionBuilder(sheet.requireActivity()).withCallback((params, error) -> started[0] = true).init();
        Host.idleUntil("Branch's session", () -> started[0], 30000);
        return sheet;
    }

    private static UserDevotion userDevotion(NovenaActionSheet sheet) {
        // The sheet receives the saved UserDevotion as a parcelable argument under this key.
        return sheet.requireArguments().getParcelable("arg_key_user_devotion");
    }

    private static void click(NovenaActionSheet sheet, int id) {
        sheet.requireView().findViewById(id).performClick();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the main looper so the button's handler, and anything it posts, finish before the
        // test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dismissForDialog(NovenaActionSheet sheet) {
        Dialog before = ShadowDialog.getLatestDialog();
        click(sheet, R.id.novena_actions_dismiss);
        // Fails unless dismissing showed a new dialog, which keeps the tests from reading an old
        // one.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Intent nextPraying() {
        Intent praying = Host.nextStartedActivity(30000);
        assertEquals(Praying_Activity.class.getName(), praying.getComponent().getClassName());
        return praying;
    }

    private static void assertSharedLink(Intent chooser, String devotionId, String userId) throws Exception {
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Pray a novena with me", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share text has the invitation on its first line and the link on its second.
        String[] text = send.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        assertEquals("Join me in praying this novena:", text[0]);
        // The link's data comes back as JSON, which must name this devotion and, as referrer, this
        // user.
        JSONObject data = MainNavigationTest.link(text[1]); // a link the Branch API made
        assertEquals(devotionId, data.getString("devotionId"));
        assertEquals(userId, data.getString("referralUserId"));
    }
}

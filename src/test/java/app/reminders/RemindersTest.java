/*
 * Tests the reminder flow against a Parse backend reached through testsupport.Backend. One test
 * covers the WorkManager reminder job, which sets a daily RTC alarm for each unfinished novena and
 * retries or fails depending on the session. Another covers startup, which cancels the alarm keyed
 * by R.integer.alarm_key, enqueues the job and makes the announcements channel. The rest cover the
 * daily notification with its tap and snooze actions, and push announcements. Helpers sign up a
 * fresh user, save user devotions to the server, enqueue and wait for the job, and read back
 * alarms keyed by their intent's data URI.
 */
package app.reminders;

import static android.app.AlarmManager.INTERVAL_DAY;
import static android.app.AlarmManager.RTC;
import static androidx.work.WorkInfo.State.CANCELLED;
import static androidx.work.WorkInfo.State.ENQUEUED;
import static androidx.work.WorkInfo.State.FAILED;
import static androidx.work.WorkInfo.State.SUCCEEDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.RemoteMessage;
import com.jalberel.praythecatholicnovenaapp.Main_ViewPager.Main_Activity;
import com.jalberel.praythecatholicnovenaapp.Managers.Reminders.NovenaAlarmReceiver;
import com.jalberel.praythecatholicnovenaapp.MyUtilz.AlarmReceiver;
import com.jalberel.praythecatholicnovenaapp.MyUtilz.PushNotification;
import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Activity;
import com.jalberel.praythecatholicnovenaapp.R;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.joda.time.LocalTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import app.model.Devotion;
import app.model.UserDevotion;
import app.model.UserProfile;
import testsupport.AppTest;
import testsupport.Backend;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void reminderJobSetsDailyAlarmsForUnfinishedNovenas() throws Exception {
        UserProfile user = signUp();
        // started was last prayed on day 3, fresh on day 0, and finished on day 9 with finishedAt
        // set; the indexes pick the first three devotions by start date.
        String started = userDevotion(user, 0, 3, false);
        String fresh = userDevotion(user, 1, 0, false);
        String finished = userDevotion(user, 2, 9, true);
        // An alarm left from before the novena was finished.
        setAlarm(new ReminderAlarmScheduler(app).createNovenaPendingIntent(novena(finished)));

        // The job gets started's id and 7:30, and its stored input keeps both under the keys
        // asserted next.
        WorkInfo job = runJob(started, "7:30");
        assertEquals(SUCCEEDED, job.getState());
        assertEquals(Map.of("reminder_alarm_job_obj_id", started, "reminder_alarm_job_initial_time", "7:30"), input(job));
        Map<String, ScheduledAlarm> set = novenaAlarms();
        // Only the two unfinished novenas have alarms, so the alarm set above for the finished
        // novena was removed by the job.
        assertEquals(2, set.size());
        for (String id : new String[] {started, fresh}) {
            ScheduledAlarm alarm = set.get("prayCatholicNovenas://" + id);
            // Each alarm is RTC, repeats every INTERVAL_DAY and uses request code 635. Its trigger
            // equals the reminder time read back from the server through novena(id), so the job
            // saved that time there.
            assertEquals(List.of((long) RTC, INTERVAL_DAY, 635L), List.of((long) alarm.getType(), alarm.getIntervalMs(),
                    (long) shadowOf(alarm.operation).getRequestCode()));
            assertEquals(novena(id).getReminderDateTime().getMillis(), alarm.getTriggerAtMs());
        }
        // The picked time goes to its novena only; the other gets the user's default 8:00.
        assertEquals(new LocalTime(7, 30), new LocalTime(set.get("prayCatholicNovenas://" + started).getTriggerAtMs()));
        assertEquals(new LocalTime(8, 0), new LocalTime(set.get("prayCatholicNovenas://" + fresh).getTriggerAtMs()));
        // The finished novena has no reminder time stored.
        assertNull(novena(finished).getReminderDateTime());

        // The server rejects the revoked session: the query fails and the job asks to run again.
        String where = URLEncoder.encode("{\"sessionToken\":\"" + user.getSessionToken() + "\"}", "UTF-8");
        Backend.rest("DELETE", "/sessions/" + Backend.rest("GET", "/sessions?where=" + where, null)
                .getJSONArray("results").getJSONObject(0).getString("objectId"), null);
        // With a null id the job's query fails on the revoked session. It goes back to ENQUEUED
        // after one attempt, the retry case runJob waits for, and its input is empty.
        job = runJob(null, "7:30");
        assertEquals(ENQUEUED, job.getState());
        assertEquals(1, job.getRunAttemptCount());
        assertEquals(Map.of(), input(job));

        ParseUser.logOut();
        // Once logged out, the job fails outright instead of retrying, and its input is empty even
        // though an id was passed.
        job = runJob(started, " ");
        assertEquals(FAILED, job.getState());
        assertEquals(Map.of(), input(job));
    }

    @Test
    public void startupCancelsOldAlarmEnqueuesJobAndCreatesChannel() throws Exception {
        signUp();
        // The alarm an earlier version of the app set.
        setAlarm(PendingIntent.getBroadcast(app, app.getResources().getInteger(R.integer.alarm_key),
                new Intent(app, AlarmReceiver.class), 0));

        // setup takes the activity through create, start and resume. By then the old alarm is
        // cancelled and exactly one reminder job exists.
        Robolectric.buildActivity(Main_Activity.class).setup();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        List<WorkInfo> jobs = Host.reminderJobs();
        assertEquals(1, jobs.size());
        assertNotNull(notifications.getNotificationChannel("announcements_01"));

        // After a reboot the job is enqueued again, in place of the one still waiting.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Waits for a second job record. The loop then expects the first record CANCELLED and the
        // new one ENQUEUED.
        Host.idleUntil("the boot enqueue", () -> Host.reminderJobs().size() == 2, 30000);
        for (WorkInfo job : Host.reminderJobs()) {
            assertEquals(job.getId().equals(jobs.get(0).getId()) ? CANCELLED : ENQUEUED, job.getState());
        }
    }

    @Test
    public void dailyReminderNotifiesOpensNovenaAndSnoozes() throws Exception {
        UserProfile user = signUp();
        String id = userDevotion(user, 3, 3, false);
        String other = userDevotion(user, 4, 0, false);
        UserDevotion novena = novena(id);
        ReminderAlarmScheduler scheduler = new ReminderAlarmScheduler(app);
        setAlarm(scheduler.createNovenaPendingIntent(novena));

        shadowOf(alarms).fireAlarm(novenaAlarms().get("prayCatholicNovenas://" + id));
        // Idling the main looper lets the receiver run and post its notification before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The notification is tagged with the novena's id under number 85024, so each novena has
        // its own slot.
        Notification shown = shadowOf(notifications).getNotification(id, 85024);
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
        assertEquals("daily_prayers_01", shown.getChannelId());
        // Last prayed day 3 becomes day 4 in the text, together with the devotion's title.
        assertEquals(app.getString(R.string.prayer_push_notification_daily_message, 4, novena.getDevotion().getTitle()),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Notification.Action snooze = shown.actions[0];
        // The snooze action uses request code 636, one above the daily alarm's 635, and a snooze_
        // data URI, so it never matches the alarm's PendingIntent.
        assertEquals(636, shadowOf(snooze.actionIntent).getRequestCode());
        assertEquals("prayCatholicNovenas://snooze_" + id, shadowOf(snooze.actionIntent).getSavedIntent().getDataString());

        // A second novena reminded at the same time leaves the first one's tap as it was.
        app.sendBroadcast(new Intent(app, NovenaAlarmReceiver.class).putExtra("pray_extra_novena_object_id", other)
                .putExtra("pray_extra_notification_type", "pray_extra_notification_type_daily_reminder")
                .putExtra("pray_extra_novena_name", "Novena"));
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the second novena's notification leaves only the first, so the count can reach
        // zero once snooze removes it.
        notifications.cancel(other, 85024);
        Intent[] tap = shadowOf(shown.contentIntent).getSavedIntents();
        // The last saved intent is the one the tap starts. It must open the praying screen for the
        // first novena even though a second novena was notified later.
        Host.launch(tap[tap.length - 1]);
        Intent praying = Host.nextStartedActivity(30000);
        assertEquals(Praying_Activity.class.getName(), praying.getComponent().getClassName());
        assertEquals(id, ((UserDevotion) praying.getParcelableExtra("userDevotion")).getObjectId());

        // Taken just before the snooze so the new trigger can be checked against it.
        long before = System.currentTimeMillis();
        snooze.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(id, 85024));
        // The snoozed alarm takes the daily alarm's place (same request code 635 and data URI)...
        ScheduledAlarm snoozed = novenaAlarms().get("prayCatholicNovenas://" + id);
        // A size of 1 shows the snooze replaced the daily alarm instead of adding one, and
        // interval 0 makes it a one-shot alarm.
        assertEquals(List.of(1, RTC, 0L), List.of(novenaAlarms().size(), snoozed.getType(), snoozed.getIntervalMs()));
        // The trigger must lie within 60,000 ms of before plus 2 × 3,600,000 ms, which is two
        // hours.
        assertTrue(Math.abs(snoozed.getTriggerAtMs() - before - 2 * 3600_000L) < 60_000);
        // The snoozed alarm keeps the daily reminder type, the one type the receiver acts on, as
        // the unknown type below shows.
        assertEquals("pray_extra_notification_type_daily_reminder",
                shadowOf(snoozed.operation).getSavedIntent().getStringExtra("pray_extra_notification_type"));
        // ...so the reminder job's cancel reaches it.
        alarms.cancel(scheduler.createNovenaPendingIntent(novena));
        assertEquals(0, novenaAlarms().size());

        // Any other broadcast to the receiver does nothing.
        app.sendBroadcast(new Intent(app, NovenaAlarmReceiver.class).putExtra("pray_extra_notification_type", "other")
                .putExtra("pray_extra_novena_name", "Novena").putExtra("pray_extra_novena_object_id", id));
        shadowOf(Looper.getMainLooper()).idle();
        // The unknown type posts no notification and sets no alarm.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(0, novenaAlarms().size());

        // Channels are made for the two known ids only.
        ReminderNotifications.NotificationHelper.createNotificationChannel(notifications, "promotions_01");
        // An unknown channel id creates nothing.
        assertNull(notifications.getNotificationChannel("promotions_01"));
    }

    @Test
    public void pushMessageShowsAnnouncementThatOpensTheApp() {
        // The announcements channel the app made when it started.
        ReminderNotifications.NotificationHelper.createNotificationChannel(notifications, "announcements_01");
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "The Christmas novena starts today");
        // The service is created locally and handed the message directly.
        Robolectric.buildService(PushNotification.class).create().get().onMessageReceived(new RemoteMessage(message));
        // Announcements use notification number 75024 and no tag.
        Notification shown = shadowOf(notifications).getNotification(75024);
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
        assertEquals(app.getString(R.string.prayer_push_notification_title), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The Christmas novena starts today", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent[] tap = shadowOf(shown.contentIntent).getSavedIntents();
        // The tap's last intent, the one that is shown, opens Main_Activity.
        assertEquals(Main_Activity.class.getName(), tap[tap.length - 1].getComponent().getClassName());
    }

    /** A new signed-in user, just shown the newsletter prompt. */
    private UserProfile signUp() throws Exception {
        app.getSharedPreferences("PRAY", Context.MODE_PRIVATE).edit()
                .putLong("NewsletterLastPromptDateKey", System.currentTimeMillis()).commit();
        // A unique email per call keeps each test's signup apart from users made before.
        return Backend.signUp(Backend.uniqueEmail("reminders"), "secret123");
    }

    private void setAlarm(PendingIntent operation) {
        // Starts now and repeats daily. AlarmManager keys the alarm by its PendingIntent, so a
        // later set or cancel with an equal intent replaces or removes it.
        alarms.setRepeating(RTC, System.currentTimeMillis(), INTERVAL_DAY, operation);
    }

    /** The user's novena of the index-th devotion, saved to the server. */
    private static String userDevotion(UserProfile user, int devotion, int lastPrayedDay, boolean finished) throws Exception {
        UserDevotion novena = new UserDevotion();
        novena.put("userRef", user);
        // Ordering by startDate makes the index pick a fixed devotion. find throws if the query
        // fails, and get throws if there are fewer devotions than the index.
        novena.put("devotionRef", ParseQuery.getQuery(Devotion.class).orderByAscending("startDate").find().get(devotion));
        novena.setLastPrayedDay(lastPrayedDay);
        if (finished) {
            novena.put("finishedAt", new Date());
        }
        // save is synchronous, so the returned objectId already exists on the server.
        novena.save();
        return novena.getObjectId();
    }

    private static UserDevotion novena(String id) throws Exception {
        // include fetches the devotion together with the novena, so its title can be read without
        // another query.
        return ParseQuery.getQuery(UserDevotion.class).include("devotionRef").get(id);
    }

    /** Enqueues the job as the app does and waits until WorkManager has run it. */
    private WorkInfo runJob(String objectId, String time) {
        // The device is online and WorkManager runs in the app's own process.
        app.getApplicationInfo().processName = app.getPackageName();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Marks the active network as having a validated connection.
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), online);

        // Jobs recorded before the enqueue are remembered; the new job is the record not found
        // among them.
        List<WorkInfo> before = Host.reminderJobs();
        ReminderAlarmScheduler.WorkEnqueuer.enqueue(app, objectId, time);
        WorkInfo[] job = new WorkInfo[1];
        Host.idleUntil("the reminder job", () -> {
            Host.reminderJobs().stream().filter(info -> before.stream().noneMatch(old -> old.getId().equals(info.getId())))
                    .forEach(info -> job[0] = info);
            // Done when the job has finished, or when it is ENQUEUED again after at least one
            // attempt, which is how a retry shows. Waiting only for a finished state would time
            // out in the retry case.
            return job[0] != null && (job[0].getState().isFinished()
                    || job[0].getState() == ENQUEUED && job[0].getRunAttemptCount() > 0);
        }, 30000);
        return job[0];
    }

    /** The job's input data as WorkManager stored it (read off the main thread, as Room wants). */
    private Map<String, Object> input(WorkInfo job) throws Exception {
        // getKeyValueMap gives the stored pairs as they are, so an empty map means the job was
        // enqueued with no input.
        return CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(app).getWorkDatabase()
                .workSpecDao().getWorkSpec(job.getId().toString()).input.getKeyValueMap()).get();
    }

    /** The scheduled novena reminder alarms, by their intents' data URI. */
    private Map<String, ScheduledAlarm> novenaAlarms() {
        // Keeps only alarms whose intent targets NovenaAlarmReceiver. toMap throws on a duplicate
        // URI, so two alarms for one novena would fail the test.
        return shadowOf(alarms).getScheduledAlarms().stream().filter(alarm -> NovenaAlarmReceiver.class.getName()
                .equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())).collect(Collectors.toMap(
                alarm -> shadowOf(alarm.operation).getSavedIntent().getDataString(), alarm -> alarm));
    }
}

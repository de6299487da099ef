/*
 * Robolectric tests drive the get-started, newsletter, login and main-menu screens against a live
 * backend reached through the Backend REST helpers, then check the dialogs, started intents and
 * stored user records that result. The @Before step swaps AnalyticsTracker's static tracker list
 * for one lambda that appends each event name to events, so tests can assert what was logged. Most
 * tests follow one pattern: fill fields, click, wait in dialogSaying for an AlertDialog containing
 * an expected string, press its positive button with ok, then read the next started intent or the
 * backend. The "PRAY" preferences carry the flags the screens read, and main() writes them before
 * Main_Activity is built.
 */
package com.jalberel.praythecatholicnovenaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.jalberel.praythecatholicnovenaapp.GetStarted.Get_Started_Activity;
import com.jalberel.praythecatholicnovenaapp.Login.LoginActivity;
import com.jalberel.praythecatholicnovenaapp.Main_ViewPager.Main_Activity;
import com.jalberel.praythecatholicnovenaapp.Newsletter.NewsletterActivity;
import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.analytics.AnalyticsTracker;
import app.analytics2.EventTracker;
import app.login.ForgotPasswordResultCallback;
import app.model.UserDevotion;
import app.model.UserProfile;
import app.novena.parse.EmailCheckCallback;
import app.reminders.ReminderAlarmScheduler;
import testsupport.AppTest;
import testsupport.Backend;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends AppTest {
    /**
     * Upper bound handed to Host.idleUntil for every wait in this class.
     */
    private static final long WAIT = 30000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; the tests read NEWUSER and NewsletterLastPromptDateKey from this
     * file to see what the screens stored.
     */
    private final SharedPreferences pray = app.getSharedPreferences("PRAY", 0);
    /**
     * Filled by the tracker installed in recordEvents; JUnit builds a new test instance per
     * method, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void recordEvents() throws Exception {
        // The field is private and static, so it is reached by reflection and set with a null
        // receiver.
        Field trackers = AnalyticsTracker.class.getDeclaredField("eventTrackers");
        trackers.setAccessible(true);
        // The lambda ignores the event data and context and keeps only the name, in call order.
        trackers.set(null, List.of((EventTracker) (name, data, context) -> events.add(name)));
    }

    @Test
    public void getStartedGoesToNewsletterWithReferral() {
        // The referral extra must come out unchanged on the intent that starts NewsletterActivity.
        Intent start = new Intent(app, Get_Started_Activity.class).putExtra("extra_referring_devotion", "st-jude");
        Get_Started_Activity activity = Robolectric.buildActivity(Get_Started_Activity.class, start).setup().get();
        // setup() runs the activity through create, start and resume; exactly one event must have
        // been logged by then.
        assertEquals(List.of("presented_welcome_page"), events);

        activity.findViewById(R.id.get_started_terms_privacy_link).performClick();
        // The terms and privacy link is expected to start an ACTION_VIEW intent for the policy
        // address.
        assertView(app.getString(R.string.pray_policy_url), shadowOf(app).getNextStartedActivity());

        activity.findViewById(R.id.get_started_get_started_button).performClick();
        assertTrue(events.contains("tapped_get_started"));
        // The default of true makes this check fail if the screen never wrote the flag.
        assertFalse(pray.getBoolean("NEWUSER", true));
        // The policy intent was already taken off the queue above, so this reads the one started
        // by the button.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NewsletterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("st-jude", next.getStringExtra("extra_referring_devotion"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newsletterSubscribesANewAnonymousUser() throws Exception {
        NewsletterActivity activity = newsletter("extra_referring_devotion", "st-jude");
        // A fresh address per run keeps the backend from already holding it.
        String email = Backend.uniqueEmail("news");
        submitNewsletter(activity, email);

        // A success dialog means the address was accepted; the user behind it is then checked on
        // the server.
        AlertDialog dialog = dialogSaying(app.getString(R.string.newsletter_alert_success_body));
        UserProfile user = UserProfile.getCurrent();
        // The newsletter signs up an anonymous Parse user rather than a full account.
        assertTrue(ParseAnonymousUtils.isLinked(user));
        // Reading the record over REST proves the email and subscription flag reached the server,
        // not only the local object.
        JSONObject saved = Backend.rest("GET", "/users/" + user.getObjectId(), null);
        assertEquals(email, saved.getString("email"));
        assertTrue(saved.getBoolean("emailSubscribed"));

        ok(dialog);
        // The referring devotion travels on to Main_Activity as the novena to open.
        assertGoesOnToMain(activity, "extra_main_activity_launch_to_novena", "st-jude");
    }

    @Test
    public void newsletterRejectsABadEmailAndCloses() {
        NewsletterActivity activity = newsletter("extra_referring_product", "patron");
        EditText field = activity.findViewById(R.id.newsletter_email);
        // Both a malformed address and an empty field must give the same inline error.
        for (String bad : new String[] {"not-an-email", ""}) {
            // Clearing the error first makes each pass prove the error was set again by that
            // submit.
            field.setError(null);
            submitNewsletter(activity, bad);
            assertEquals("Please enter a valid email", field.getError().toString());
        }
        // No user may be created while the address is rejected.
        assertNull(UserProfile.getCurrent());

        activity.findViewById(R.id.newsletter_close_button).performClick();
        // Closing without subscribing still goes on to Main_Activity, carrying the referring
        // product as the new-member extra.
        assertGoesOnToMain(activity, "extra_main_activity_launch_to_new_member", "patron");
    }

    @Test
    public void newsletterWithATakenEmailRevertsTheUser() throws Exception {
        String email = Backend.uniqueEmail("taken");
        // Creating an account that owns the address first makes the newsletter submit hit an
        // existing email.
        Backend.rest("POST", "/users", new JSONObject().put("username", email).put("email", email).put("password", "pw"));
        NewsletterActivity activity = newsletter("extra_referring_devotion", "st-jude");
        submitNewsletter(activity, email);

        AlertDialog dialog = dialogSaying(app.getString(R.string.newsletter_alert_email_exists_error_body));
        // The anonymous user stays current but its email is cleared back to null.
        assertNull(UserProfile.getCurrent().getEmail());
        ok(dialog);
        assertGoesOnToMain(activity, "extra_main_activity_launch_to_novena", "st-jude");
    }

    @Test
    public void signUpFromTheMenuKeepsTheAnonymousProgress() throws Exception {
        UserProfile anonymous = anonymous();
        String id = anonymous.getObjectId();
        // The anonymous user is given an unfinished novena, lastPrayedDay 2, so it can be checked
        // that the progress survives sign-up.
        Backend.rest("POST", "/classes/UserDevotion", new JSONObject().put("userRef", Backend.pointer("_User", id))
                .put("devotionRef", Backend.pointer("Devotion", Backend.devotion("Novena to Saint Jude").getString("objectId")))
                .put("lastPrayedDay", 2));
        Main_Activity main = main(Robolectric.buildActivity(Main_Activity.class));
        // An anonymous user sees sign-in and not logout.
        assertMenu(main, false);

        shadowOf(main).clickMenuItem(R.id.action_sign_in);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The login screen is started for a result with request code 852; receiveResult below
        // replays this same intent.
        assertEquals(852, started.requestCode);
        LoginActivity login = Host.launch(started.intent);
        String email = Backend.uniqueEmail("new");
        // The address is typed upper-cased to check the input is normalised before it is stored.
        submitLogin(login, email.toUpperCase(), "secret");

        AlertDialog dialog = dialogSaying(app.getString(R.string.login_activity_dialog_new_user_message));
        // Sign-up upgrades the anonymous user in place: the object id stays the same, so linked
        // records need not move.
        assertEquals(id, UserProfile.getCurrent().getObjectId());
        // The stored username equals the address as generated, not the upper-cased input.
        assertEquals(email, Backend.rest("GET", "/users/" + id, null).getString("username"));
        // The novena seeded above is loaded into the application's list of user novenas.
        assertEquals(1, ((MasterObject) app).userNovenas.size());
        ok(dialog);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // A placeholder entry is put in so that the size check below shows the map was cleared by
        // the result.
        main.fragmentStates.put(R.id.navigation_profile, null);
        // Delivers RESULT_OK to the main screen as if the login activity had returned.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(0, main.fragmentStates.size());
        assertMenu(main, true);
    }

    @Test
    public void existingEmailLogsInAndTakesOverTheProgress() throws Exception {
        String email = Backend.uniqueEmail("back");
        // The account already has progress of its own, so the merge below can be checked field by
        // field.
        String account = Backend.rest("POST", "/users", new JSONObject().put("username", email).put("email", email)
                .put("password", "secret").put("daysPrayed", 3).put("novenasPrayed", 1).put("patronLevel", 2)
                .put("firstName", "Ann")).getString("objectId");
        // A second, anonymous user with its own counts and names stands for the progress made
        // before logging in.
        UserProfile anonymous = anonymous();
        anonymous.setDaysPrayed(5);
        anonymous.setNovenasPrayed(2);
        anonymous.setPatronLevel(1);
        anonymous.setFirstName("Zed");
        anonymous.setLastName("Anon");
        anonymous.save();
        JSONObject anonymousRef = Backend.pointer("_User", anonymous.getObjectId());
        // The anonymous user owns one devotion record and one transaction, both expected to move
        // to the account.
        Backend.rest("POST", "/classes/UserDevotion", new JSONObject().put("userRef", anonymousRef).put("devotionRef",
                Backend.pointer("Devotion", Backend.devotion("Novena to Saint Anne").getString("objectId"))));
        Backend.rest("POST", "/classes/Transaction", new JSONObject().put("userRef", anonymousRef).put("price", 2.99));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // An empty email must be refused before any request is sent.
        submitLogin(login, "", "secret");
        ok(dialogSaying(app.getString(R.string.login_activity_dialog_email_pass_required_message)));
        submitLogin(login, email, "wrong");
        ok(dialogSaying(app.getString(R.string.login_activity_dialog_invalid_password_message)));
        // After a failed login the current user must become anonymous again before the next
        // attempt is made.
        Host.idleUntil("the user to be anonymous again", () -> !login.cloudSync.isCurrentUserReal(), WAIT);
        submitLogin(login, email, "secret");
        // The returning-user dialog is left open; only the merged data is checked.
        dialogSaying(app.getString(R.string.login_activity_dialog_returning_user_message));

        // The account, not the anonymous user, is now current.
        assertEquals(account, UserProfile.getCurrent().getObjectId());
        JSONObject user = Backend.rest("GET", "/users/" + account, null);
        // Counters are summed: daysPrayed 3 + 5 = 8 and novenasPrayed 1 + 2 = 3, while patronLevel
        // keeps the higher of 2 and 1.
        assertEquals(8, user.getInt("daysPrayed"));
        assertEquals(3, user.getInt("novenasPrayed"));
        assertEquals(2, user.getInt("patronLevel"));
        // A name the account already has is kept; the last name, which it lacked, is taken from
        // the anonymous user.
        assertEquals("Ann", user.getString("firstName"));
        assertEquals("Anon", user.getString("lastName"));
        String mine = new JSONObject().put("userRef", Backend.pointer("_User", account)).toString();
        // The records are re-pointed after the dialog shows, so the test polls until exactly one
        // of each belongs to the account.
        Host.idleUntil("the records to move", () -> Backend.find("UserDevotion", mine).length() == 1
                && Backend.find("Transaction", mine).length() == 1, WAIT);
    }

    @Test
    public void existingEmailLogsInWithNoCurrentUser() throws Exception {
        String email = Backend.uniqueEmail("none");
        String account = Backend.rest("POST", "/users", new JSONObject().put("username", email).put("email", email)
                .put("password", "secret")).getString("objectId");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submitLogin(login, email, "wrong");
        ok(dialogSaying(app.getString(R.string.login_activity_dialog_invalid_password_message)));
        submitLogin(login, email, "secret");

        // Unlike the merge case, this dialog is dismissed and the screen must finish with
        // RESULT_OK.
        ok(dialogSaying(app.getString(R.string.login_activity_dialog_returning_user_message)));
        assertEquals(account, UserProfile.getCurrent().getObjectId());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void failedSignUpShowsItsErrorAndKeepsTheProgressOnANewUser() throws Exception {
        UserProfile anonymous = anonymous();
        anonymous.setDaysPrayed(4);
        anonymous.save();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An address the backend refuses makes sign-up fail and shows the server's message text.
        submitLogin(login, "not-an-email", "secret");

        dialogSaying("Email address format is invalid.");
        UserProfile now = UserProfile.getCurrent();
        // After the failure the current user is a different object than the anonymous one.
        assertNotEquals(anonymous.getObjectId(), now.getObjectId());
        // The new current user still holds the 4 days prayed.
        assertEquals(4, Backend.rest("GET", "/users/" + now.getObjectId(), null).getInt("daysPrayed"));
    }

    @Test
    public void forgotPasswordMailsAKnownAddressAndRefusesAnUnknownOne() throws Exception {
        String email = Backend.uniqueEmail("reset");
        Backend.rest("POST", "/users", new JSONObject().put("username", email).put("email", email).put("password", "pw"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Clicking with an empty email field only shows a dialog asking for one.
        login.forgotPasswordView.performClick();
        ok(dialogSaying(app.getString(R.string.login_activity_dialog_forgot_password_empty_message)));
        login.emailField.setText(email.toUpperCase());
        login.forgotPasswordView.performClick();
        // The success message repeats the address as typed, upper case included.
        ok(dialogSaying(app.getString(R.string.login_activity_dialog_forgot_password_success_message, email.toUpperCase())));
        // The local services append each mail they send to this log file.
        String mail = Files.readString(Paths.get(".services/mail.log"));
        // The reset mail went to the address as generated, so the lookup matched regardless of
        // case.
        assertTrue(mail.contains("\"to\":\"" + email + "\",\"kind\":\"passwordReset\""));

        String unknown = Backend.uniqueEmail("nobody");
        login.emailField.setText(unknown);
        login.forgotPasswordView.performClick();
        dialogSaying(app.getString(R.string.login_activity_dialog_forgot_password_not_found_message, unknown));
    }

    @Test
    public void resetOutcomesFollowTheErrorCode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The check and result callbacks are built directly so each error code can be fed in
        // without a backend call.
        EmailCheckCallback check = new EmailCheckCallback(login.cloudSync, new ForgotPasswordResultCallback(login, "a@b.org"));
        String notFound = app.getString(R.string.login_activity_dialog_forgot_password_not_found_message, "a@b.org");
        // INVALID_EMAIL_ADDRESS is reported as address not found.
        check.done(new ParseException(ParseException.INVALID_EMAIL_ADDRESS, "bad"));
        ok(dialogSaying(notFound));
        // OBJECT_NOT_FOUND falls through to the generic error message.
        check.done(new ParseException(ParseException.OBJECT_NOT_FOUND, "no user"));
        ok(dialogSaying(app.getString(R.string.login_activity_dialog_error_message)));
        // A null exception means the reset mail was sent.
        check.done(null);
        dialogSaying(app.getString(R.string.login_activity_dialog_forgot_password_success_message, "a@b.org"));
    }

    @Test
    public void logoutCancelsRemindersAndClearsEverything() throws Exception {
        String email = Backend.uniqueEmail("out");
        UserProfile user = Backend.signUp(email, "pw");
        // The devotion carries a reminder time so that a reminder is loaded on start.
        Backend.rest("POST", "/classes/UserDevotion", new JSONObject().put("userRef", Backend.pointer("_User", user.getObjectId()))
                .put("devotionRef", Backend.pointer("Devotion", Backend.devotion("Novena to Saint Jude").getString("objectId")))
                .put("reminderDateTime", new JSONObject().put("__type", "Date").put("iso", "2030-01-01T08:00:00.000Z")));
        ActivityController<Main_Activity> controller = Robolectric.buildActivity(Main_Activity.class);
        Main_Activity main = main(controller);
        MasterObject master = (MasterObject) app;
        // The reminder list loads in the background, so the test waits until it holds the one
        // entry.
        Host.idleUntil("the reminder to load", () -> master.activeReminders.size() == 1, WAIT);
        ReminderAlarmScheduler scheduler = new ReminderAlarmScheduler(main);
        UserDevotion reminder = master.activeReminders.get(0);
        // An alarm is set at 1L << 41 = 2,199,023,255,552 ms so there is a pending alarm for
        // logout to cancel.
        scheduler.alarmManager.set(AlarmManager.RTC, 1L << 41, scheduler.createNovenaPendingIntent(reminder));
        assertMenu(main, true);

        shadowOf(main).clickMenuItem(R.id.action_logout);
        // Logout recreates the main screen; the controller then returns a new instance.
        Host.idleUntil("the activity to be recreated", () -> controller.get() != main, WAIT);
        assertNull(UserProfile.getCurrent());
        // The reminder alarm must be cancelled.
        assertTrue(shadowOf(scheduler.alarmManager).getScheduledAlarms().isEmpty());
        // The newsletter prompt date is removed, so a next user is prompted again.
        assertFalse(pray.contains("NewsletterLastPromptDateKey"));
        // The cached devotions, reminders and history are emptied along with the session.
        assertTrue(master.devotions.isEmpty() && master.activeReminders.isEmpty() && master.history.isEmpty());
        // The menu is checked on the recreated instance, which must offer sign-in again.
        assertMenu(controller.get(), false);
    }

    @Test
    public void menuOpensMailAndAddresses() {
        Main_Activity main = main(Robolectric.buildActivity(Main_Activity.class));
        shadowOf(main).clickMenuItem(R.id.action_feedback);
        // Feedback and request each open a chooser around a mail intent with its own subject.
        assertMail(shadowOf(app).getNextStartedActivity(), R.string.feedback_email_subject);
        shadowOf(main).clickMenuItem(R.id.action_request);
        assertMail(shadowOf(app).getNextStartedActivity(), R.string.request_email_subject);
        shadowOf(main).clickMenuItem(R.id.action_policy);
        assertView(app.getString(R.string.pray_policy_url), shadowOf(app).getNextStartedActivity());
        shadowOf(main).clickMenuItem(R.id.action_terms);
        assertView(app.getString(R.string.pray_terms_url), shadowOf(app).getNextStartedActivity());

        // With this on, starting an intent no activity can handle throws, as on a device with no
        // mail app.
        shadowOf(app).checkActivities(true);
        for (int item : new int[] {R.id.action_feedback, R.id.action_request}) {
            shadowOf(main).clickMenuItem(item);
            // Each mail item then shows the no-mail dialog instead of the chooser.
            ok(dialogSaying(app.getString(R.string.dialog_noMail_message)));
        }
    }

    private NewsletterActivity newsletter(String extra, String value) {
        Intent intent = new Intent(app, NewsletterActivity.class).putExtra(extra, value);
        // The activity is run to the resumed state with the one extra given.
        return Robolectric.buildActivity(NewsletterActivity.class, intent).setup().get();
    }

    private static void submitNewsletter(NewsletterActivity activity, String email) {
        ((EditText) activity.findViewById(R.id.newsletter_email)).setText(email);
        activity.findViewById(R.id.newsletter_submit_button).performClick();
    }

    private void assertGoesOnToMain(NewsletterActivity activity, String extra, String value) {
        assertTrue(activity.isFinishing());
        // The prompt date is stored whichever way the newsletter screen is left.
        assertTrue(pray.contains("NewsletterLastPromptDateKey"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Main_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(value, next.getStringExtra(extra));
    }

    private static void submitLogin(LoginActivity login, String email, String password) {
        login.emailField.setText(email);
        login.passwordField.setText(password);
        login.loginButton.performClick();
    }

    /** A main screen for a user who is neither new nor due for the newsletter prompt. */
    private Main_Activity main(ActivityController<Main_Activity> controller) {
        // apply() updates the in-memory preferences at once, so the activity built next already
        // reads these values.
        pray.edit().putBoolean("NEWUSER", false).putLong("NewsletterLastPromptDateKey", System.currentTimeMillis()).apply();
        return controller.setup().get();
    }

    private static void assertMenu(Activity activity, boolean loggedIn) {
        // The menu is rebuilt and the main looper run for one second so visibility reflects the
        // current user.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Items are read from the toolbar's menu, where the activity inflates them.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(loggedIn, menu.findItem(R.id.action_logout).isVisible());
        assertEquals(!loggedIn, menu.findItem(R.id.action_sign_in).isVisible());
    }

    private void assertMail(Intent chooser, int subject) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Both mail items send to the feedback address; only the subject differs.
        assertEquals("mailto:" + app.getString(R.string.feedback_email), mail.getDataString());
        assertEquals(app.getString(subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private static void assertView(String address, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(address, intent.getDataString());
    }

    private static UserProfile anonymous() {
        // Starts an anonymous login and waits for the task to finish; the current user is returned
        // without checking the task for an error.
        bolts.Task<?> login = ParseAnonymousUtils.logInInBackground();
        Host.idleUntil("an anonymous user", login::isCompleted, WAIT);
        return UserProfile.getCurrent();
    }

    private static AlertDialog dialogSaying(String text) {
        Host.idleUntil("a dialog saying " + text, () -> {
            // Only the most recent dialog is examined, so one shown later replaces an earlier
            // match.
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Any text inside the dialog's window counts, so the title or the message may carry
            // the string.
            return dialog instanceof AlertDialog && dialog.isShowing()
                    && Host.texts(dialog.getWindow().getDecorView()).contains(text);
        }, WAIT);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets work queued by the click happen before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Drives the app's analytics tracker and logger and checks that each event, user property,
 * purchase, exception and log line turns up in the Firebase measurement service's log or in
 * Crashlytics' session files. startMeasurement has to run first: without VERBOSE logging for the
 * FA tag and a bound measurement service, there would be no log entries to wait on. Each check
 * hands a condition and a 30000 ms limit to Host.idleUntil rather than asserting at once.
 */
package app.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.measurement.AppMeasurementService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Currency;
import java.util.stream.Stream;

import app.novena.parse.AppLogger;
import testsupport.AppTest;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void trackedDataReachesFirebaseAnalyticsAndCrashlytics() throws Exception {
        startMeasurement();
        AnalyticsTracker tracker = AppLogger.tracker;
        for (AppEvent event : new AppEvent[] {new AppEvent.WelcomePageViewed(), new AppEvent.NewsletterPageViewed(),
                new AppEvent.GetStartedTapped(), new AppEvent.NovenaPrayed(), new AppEvent.NewsletterSignedUp(),
                new AppEvent.UserLoggedIn("Email Login")}) {
            tracker.trackEvent(event);
        }
        // The log checks below show how these arguments come back: level 2 as user_level 2, user42
        // as the user_id property, and is_anon as true.
        tracker.setUser(2, "user42", "user42@example.org", "user42@example.org");
        tracker.trackProperty("novena_prayed_count", 4);
        // Expected back as one purchase event holding value 4.99, currency USD and item_id
        // patron_level_2.
        tracker.trackPurchase(app, new BigDecimal("4.99"), Currency.getInstance("USD"), "patron_level_2");
        tracker.trackException(new IllegalStateException("Expected user devotion not found."));
        AppLogger.logMessage("PARSE_CONTROLLER", "Transferred all user devotions...");

        // What the measurement service logged as it stored them (log.tag.FA at VERBOSE).
        for (String[] logged : new String[][] {
                {"name=presented_welcome_page,"}, {"name=presented_newsletter_page,"}, {"name=tapped_get_started,"},
                {"name=prayed_novena,", "lastDayPrayed=0"}, {"name=newsletter_signup,"},
                {"name=user_did_login,", "method=Email Login"}, {"property: user_id(_id), user42"},
                {"property: is_anon, true"}, {"property: user_level, 2"}, {"property: novena_prayed_count, 4"},
                {"name=purchase,", "value=4.99", "currency=USD", "item_id=patron_level_2"}}) {
            // Each row lists fragments that must all appear in the same FA log message; fragments
            // spread over several entries do not count.
            Host.idleUntil(String.join(" ", logged), () -> ShadowLog.getLogsForTag("FA").stream()
                    .anyMatch(item -> Stream.of(logged).allMatch(item.msg::contains)), 30000);
        }
        // What Crashlytics wrote for its report: keys, user, log lines and the non-fatal exception.
        crashlyticsFile("keys", "\"is_anon\":\"true\"");
        crashlyticsFile("keys", "\"novena_prayed_count\":\"4\"");
        crashlyticsFile("user-data", "\"userId\":\"user42\"");
        crashlyticsFile("userlog", "Transferred all user devotions...");
        // The non-fatal exception's message is looked for in a file whose name starts with event.
        crashlyticsFile("event", "Expected user devotion not found.");

        // The instance-id listener reports the failure (no Google Play services here).
        Host.idleUntil("the instance id", () -> ShadowLog.getLogsForTag("MasterObject").stream()
                .anyMatch(item -> item.msg.equals("getInstanceId failed") && item.throwable != null), 30000);
    }

    /** The device's part: install-time permissions, uptime, and binding starts the measurement service. */
    private void startMeasurement() throws Exception {
        // The measurement service only writes the entries this test reads back from ShadowLog when
        // FA is loggable at VERBOSE.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        // Grants every permission the app's package requests.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Intent bind = new Intent("com.google.android.gms.measurement.START")
                .setClassName(app, AppMeasurementService.class.getName());
        // Registering this binder means a bindService for AppMeasurementService reaches the
        // instance created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppMeasurementService.class),
                Robolectric.buildService(AppMeasurementService.class, bind).create().get().onBind(bind));
    }

    /** Waits until a file of Crashlytics' session whose name starts with name holds text. */
    private void crashlyticsFile(String name, String text) {
        Host.idleUntil(name + " with " + text, () -> {
            // Walks the whole files directory because only parts of the path are matched;
            // try-with-resources closes the stream.
            try (Stream<Path> files = Files.walk(app.getFilesDir().toPath())) {
                return files.anyMatch(path -> path.toString().contains("crashlytics")
                        && path.getFileName().toString().startsWith(name) && read(path).contains(text));
            } catch (IOException e) {
                // An IO error while walking counts as not found yet, so the wait keeps polling
                // until its limit.
                return false;
            }
        }, 30000);
    }

    private static String read(Path path) {
        try {
            // ISO_8859_1 maps every byte to a char, so binary or non-UTF-8 content never causes a
            // decoding error.
            return Files.readString(path, StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            // The empty text never contains the searched text, so an unreadable path simply does
            // not match.
            return ""; // a directory
        }
    }
}

/*
 * Writes each message both to the Android info log under the given tag and to the Crashlytics log.
 */
package app.novena.parse;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.analytics.AnalyticsTracker;

public class AppLogger {

    public static final AnalyticsTracker tracker;

    public static void logMessage(final String tag, final String message) {
        // Concatenation turns a null message into the text "null".
        Log.i(tag, "" + message);
        FirebaseCrashlytics.getInstance().log(message);
    }

    static {
        tracker = AnalyticsTracker.INSTANCE;
    }
}

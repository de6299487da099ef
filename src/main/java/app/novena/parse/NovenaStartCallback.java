/*
 * Handles the query for a just-saved user devotion on the novena screen. An error or an empty
 * result is tracked and shown through the activity. Otherwise the first devotion found opens the
 * novena action sheet, after an analytics event is logged and loading is turned off.
 */
package app.novena.parse;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.jalberel.praythecatholicnovenaapp.Novenas.Novena_Activity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

import app.model.UserDevotion;
import app.novena.actions.NovenaActionSheet;

public class NovenaStartCallback implements FindCallback<UserDevotion> {
    public final ParseController controller;
    public final Context context;

    public NovenaStartCallback(final ParseController controller, final Context context) {
        this.controller = controller;
        this.context = context;
    }

    @Override
    public void done(final List<UserDevotion> userDevotions, final ParseException pEx) {
        // The context must be a Novena_Activity, since every branch uses the result of this cast.
        final Novena_Activity activity = (Novena_Activity) context;
        if (pEx != null) {
            controller.errorLogger.trackException(pEx);
            activity.showError(pEx.getLocalizedMessage());
        } else if (userDevotions != null && userDevotions.size() > 0) {
            // Only the first match is used; any others are ignored.
            UserDevotion userDevotion = userDevotions.get(0);

            // The very first novena start is logged under its own event
            if (PreferenceManager.getDefaultSharedPreferences(activity)
                    .getBoolean("HAS_STARTED_NOVENA", false)) {
                FirebaseAnalytics.getInstance(activity).logEvent("started_novena", null);
            } else {
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("HAS_STARTED_NOVENA", true).apply();
                FirebaseAnalytics.getInstance(activity).logEvent("started_first_novena", null);
            }

            activity.setLoading(false);

            Bundle args = new Bundle();
            // The sheet receives the activity's devotion and user, together with the fetched user
            // devotion, under these argument keys.
            args.putParcelable("arg_key_devotion", activity.devotion);
            args.putParcelable("arg_key_user_devotion", userDevotion);
            args.putParcelable("arg_key_user", activity.user);
            NovenaActionSheet sheet = new NovenaActionSheet();
            // Because it is not cancelable, a back press or an outside tap will not dismiss it.
            sheet.setCancelable(false);
            sheet.setArguments(args);
            sheet.show(activity.getSupportFragmentManager(), "novena_added_sheet");
        } else {
            // An empty or null list without an error is tracked as its own exception.
            controller.errorLogger.trackException(new Exception("Expected user devotion not found."));
            activity.showError("Empty object returned.");
        }
    }
}

/*
 * Sends the user to this app's store listing from a dialog button, after logging an analytics
 * event.
 */
package app.praying;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Completed;
import com.google.firebase.analytics.FirebaseAnalytics;


public final class PlayStoreClickListener implements DialogInterface.OnClickListener {
    public final Praying_Completed activity;

    public PlayStoreClickListener(Praying_Completed context) {
        this.activity = context;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Logs the event before leaving the app.
        FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent("sent_to_play_store", null);

        // Both the store URI and the web URL are built from the package name read from the
        // application context.
        String appPackageName = activity.getApplicationContext().getPackageName();
        String webUrl = "https://play.google.com/store/apps/details?id=" + appPackageName;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The store scheme is tried first. If no app can handle it, the resulting
        // ActivityNotFoundException leads to the web listing built from the same package name.
        intent.setData(Uri.parse("market://details?id=" + appPackageName));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no store app installed, fall back to the browser
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }
}

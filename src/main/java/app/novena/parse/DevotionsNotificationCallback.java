package app.novena.parse;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

import app.model.UserDevotion;

/**
 * Callback class used when fetching user
 * devotions from the server and determining
 * if the finished or unfinished call needs
 * to be made.
 */

public class DevotionsNotificationCallback implements FindCallback<UserDevotion> {

    public final ParseController controller;
    public final ResultHandler callback;

    public DevotionsNotificationCallback(ParseController controller, ResultHandler callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void done(List<UserDevotion> devotionObjects, ParseException pEx) {
        if (pEx != null) {
            controller.errorLogger.trackException(pEx);
            // A failed query keeps the stored devotions; the caller hears of the error, and the
            // main screen shows it in place of its loading dialog.
            if (callback != null) {
                callback.handleResult(false, pEx);
            }
            controller.showLoadError(pEx);
            return;
        }

        final ArrayList<UserDevotion> devotions = new ArrayList<>();

        final ArrayList<String> unfinishedDevotions = new ArrayList<>();
        final ArrayList<String> finishedDevotions = new ArrayList<>();
        if (devotionObjects != null) {
            for (UserDevotion userDevotion : devotionObjects) {
                devotions.add(userDevotion);

                // A devotion with no finishedAt date counts as unfinished; the lists hold the ids
                // of the referenced devotions, not of the user devotions.
                if (userDevotion.getFinishedAt() == null) {
                    unfinishedDevotions.add(userDevotion.getDevotion().getObjectId());
                } else {
                    finishedDevotions.add(userDevotion.getDevotion().getObjectId());
                }

            }
        }
        controller.masterObject.setUserDevotions(devotions);

        Context context = controller.context;
        if (context != null) {
            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // Notifications are tagged with the user devotion id
            for (UserDevotion d : devotions) {
                // The tag and the id 85024 must match those used when the notification was posted;
                // a null entry cancels the untagged notification.
                notificationManager.cancel(d != null ? d.getObjectId() : null, 85024);
            }
        }

        // Always stores the unfinished ids, even when the finished set is fetched next.
        controller.novenaIds = unfinishedDevotions;

        // With any finished devotion present, only the finished ids are fetched, flagged true;
        // otherwise the unfinished ids are fetched, flagged false.
        if (finishedDevotions.size() > 0) {
            controller.fetchNovenasByIds(finishedDevotions, true, callback);
        } else {
            controller.fetchNovenasByIds(unfinishedDevotions, false, callback);
        }
    }
}

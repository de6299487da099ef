package com.jalberel.praythecatholicnovenaapp.MyUtilz;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.jalberel.praythecatholicnovenaapp.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import app.reminders.ReminderNotifications;

/**
 * Handles push notifications. A message that carries a notification is shown as an
 * announcement in the system notification bar.
 */
public class PushNotification extends FirebaseMessagingService
{

    /**
     * Runs when the messaging token is refreshed; the new token is only logged.
     * @param token the refreshed token
     */
    @Override
    public void onNewToken(String token)
    {
        Log.d("FIREBASE_MESSAGING", "Refreshed token: " + token);
    }

    /**
     * Builds and shows the announcement notification for the received message.
     * @param message the received message
     */
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        RemoteMessage.Notification notification = message.getNotification();
        // Data-only messages, and notifications without a title, are dropped without showing
        // anything.
        if(notification!= null && notification.getTitle() != null)
        {
            Context context = getApplicationContext();
            String announcement = notification.getTitle();
            ReminderNotifications.NotificationHelper helper = ReminderNotifications.NotificationHelper;
            // On Android 8.0 and later, a notification is shown only if a channel with this id
            // exists.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "announcements_01");
            builder.setContentTitle(context.getString(R.string.prayer_push_notification_title));
            // The pushed title becomes the body text, under a fixed heading from resources.
            builder.setContentText(announcement);
            builder.setContentIntent(helper.createMainActivityPendingIntent(context, null));
            helper.applyNotificationDefaults(builder, context);
            Notification builtNotification = builder.build();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
            {
                // A fixed id means each new announcement replaces any earlier one still on
                // display.
                manager.notify(75024, builtNotification);
            }
        }
    }

    /**
     * No action is taken for deleted messages.
     */
    @Override
    public void onDeletedMessages() {}

}

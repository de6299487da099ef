/*
 * Handles the reply to a newsletter subscription. It clears the loading state, picks an alert
 * dialog based on the message contents and shows it. A ParseException in the message object means
 * failure; anything else, null included, means success.
 */
package app.newsletter;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;

import com.jalberel.praythecatholicnovenaapp.Newsletter.NewsletterActivity;
import com.jalberel.praythecatholicnovenaapp.R;
import com.parse.ParseException;

import app.analytics.AppEvent;
import app.model.UserProfile;
import app.novena.parse.ResultHandler;

public class SubscribeResultHandler implements Handler.Callback {
    public final NewsletterActivity activity;

    public SubscribeResultHandler(NewsletterActivity context) {
        this.activity = context;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Once the activity is finishing, no dialog is built or shown. Returning true still marks
        // the message as handled.
        if (this.activity.isFinishing()) {
            return true;
        }
        this.activity.setLoading(false);

        Object errorObject = msg.obj;
        Dialog dialog;
        if (errorObject instanceof ParseException) {
            ParseException error = (ParseException) errorObject;
            if (error.getCode() == ParseException.EMAIL_TAKEN) {
                // email already exists
                // revert the user's unsaved changes
                this.activity.parseController.withCurrentUser(true, new ResultHandler() {
                    @Override
                    public void handleResult(Object object, Throwable thrown) {
                        UserProfile currentUser = (UserProfile) object;
                        if (currentUser != null) {
                            currentUser.revert();
                        }
                    }
                });

                // This dialog only dismisses, keeping the screen open so another address can be
                // entered. Other errors use FinishListener, which closes the screen.
                dialog = NewsletterActivity.buildAlertDialog(activity,
                        activity.getString(R.string.newsletter_alert_email_exists_error_title),
                        activity.getString(R.string.newsletter_alert_email_exists_error_body),
                        activity.new DismissListener());
            } else {
                // The exception's own message becomes the dialog body.
                dialog = NewsletterActivity.buildAlertDialog(activity,
                        activity.getString(R.string.newsletter_alert_generic_error_title),
                        error.getMessage(), activity.new FinishListener());
            }
        } else {
            // success
            this.activity.analyticsTracker.trackEvent(new AppEvent.NewsletterSignedUp());

            // Success ends with a dismissible dialog and leaves the activity open; the analytics
            // event is recorded just before.
            dialog = NewsletterActivity.buildAlertDialog(activity,
                    activity.getString(R.string.newsletter_alert_success_title),
                    activity.getString(R.string.newsletter_alert_success_body),
                    activity.new DismissListener());
        }
        dialog.show();

        // Returning true tells the Handler that the message needs no further processing.
        return true;
    }
}

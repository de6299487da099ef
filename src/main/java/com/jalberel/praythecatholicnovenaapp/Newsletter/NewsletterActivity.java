package com.jalberel.praythecatholicnovenaapp.Newsletter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jalberel.praythecatholicnovenaapp.Main_ViewPager.Main_Activity;
import com.jalberel.praythecatholicnovenaapp.R;

import app.StringUtils;
import app.analytics.AnalyticsTracker;
import app.analytics.AppEvent;
import app.newsletter.CloseClickListener;
import app.newsletter.EmailSubmitListener;
import app.novena.parse.ParseController;

/**
 * Asks the user to subscribe to the newsletter. Closing it, or answering a result, records when the
 * user was last asked and goes on to the main screen with any referral.
 */
public class NewsletterActivity extends AppCompatActivity {

    public ParseController parseController;
    /**
     * The shared analytics singleton.
     */
    public AnalyticsTracker analyticsTracker = AnalyticsTracker.INSTANCE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsletter);
        // The application context outlives this screen, so the controller holds no reference to
        // the activity.
        parseController = new ParseController(getApplicationContext());

        EditText emailField = findViewById(R.id.newsletter_email);
        findViewById(R.id.newsletter_submit_button).setOnClickListener(new EmailSubmitListener(this, emailField));
        findViewById(R.id.newsletter_close_button).setOnClickListener(new CloseClickListener(this));

        analyticsTracker.trackEvent(new AppEvent.NewsletterPageViewed());
    }

    public void setLoading(boolean loading) {
        findViewById(R.id.newsletter_progress_bar).setVisibility(loading ? View.VISIBLE : View.GONE);
        // Disabled while loading so that a second tap cannot send the email again.
        findViewById(R.id.newsletter_submit_button).setEnabled(!loading);
    }

    /**
     * Records the prompt and opens the main screen, passing on a referred novena or product.
     */
    public void handleClose() {
        // Milliseconds since the epoch, written asynchronously by apply. This "PRAY" file also
        // holds the hidden devotion ids.
        getSharedPreferences("PRAY", Context.MODE_PRIVATE).edit()
                .putLong("NewsletterLastPromptDateKey", System.currentTimeMillis()).apply();

        Intent mainIntent = new Intent(getApplicationContext(), Main_Activity.class);
        String referringDevotion = getIntent().getStringExtra("extra_referring_devotion");
        String referringProduct = getIntent().getStringExtra("extra_referring_product");
        // Missing and empty referrals are both left out, so the main screen sees no extra rather
        // than an empty one.
        if (!StringUtils.isNullOrEmpty(referringDevotion)) {
            mainIntent.putExtra("extra_main_activity_launch_to_novena", referringDevotion);
        }
        if (!StringUtils.isNullOrEmpty(referringProduct)) {
            mainIntent.putExtra("extra_main_activity_launch_to_new_member", referringProduct);
        }
        // This only starts the main screen. Every caller also calls finish, so this screen leaves
        // the back stack.
        startActivity(mainIntent);
    }

    /**
     * Builds, without showing, a dialog whose only button runs the listener.
     */
    public static Dialog buildAlertDialog(Activity activity, String title, String message,
                                         DialogInterface.OnClickListener listener) {
        // Not cancellable: back and outside taps are ignored, so the button's listener is the only
        // way out.
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, listener)
                .setCancelable(false)
                .create();
    }

    /**
     * Closes the dialog, then the screen as the close button does.
     */
    public class DismissListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Dismissed before the screen finishes, so the dialog's window does not outlive the
            // activity.
            dialog.dismiss();
            handleClose();
            finish();
        }
    }

    /**
     * Leaves the screen after an error, going on to the main screen.
     */
    public class FinishListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Same path as a successful close. The prompt time is still recorded, so the user is
            // not asked again at once.
            handleClose();
            finish();
        }
    }
}

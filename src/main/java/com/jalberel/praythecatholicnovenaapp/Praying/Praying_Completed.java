/*
 * Shows the screen after a prayer is finished, with its mode set by extras read from the launching
 * intent in onCreate. A feast-day flag picks between a feast-day layout, which has a filled-in
 * message and a discover-new button, and a plain great-job layout with a return button. onCreate
 * also passes the newsletter button to a callback for the current-user lookup and logs one of
 * three analytics events. On feast days it also schedules a rating prompt. showSignInDialog is
 * public and opens the email sign-up dialog on this activity.
 */
package com.jalberel.praythecatholicnovenaapp.Praying;

import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.novena.parse.ParseController;
import app.praying.CompletedContinueClickListener;
import app.praying.DismissClickListener;
import app.praying.EmailDialogClickListener;
import app.praying.EmailSaveClickListener;
import app.praying.EmailVisibilityCallback;
import app.praying.RatingPromptRunnable;

import com.jalberel.praythecatholicnovenaapp.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Praying_Completed extends AppCompatActivity {
    /**
     * Day count used when the intent carries none; it is also the field's starting value.
     */
    public static final int DEFAULT_DAYS = 0;

    //State
    public boolean feastDay = false;
    /**
     * Filled from the "daysSinceStart" extra and put in place of "(X)" in the feast-day message.
     */
    public int daysSinceStart = DEFAULT_DAYS;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super, so the fade-in and slide-out animation replaces the default exit
        // transition.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prayer_complete);

        String novenaTitle = "";

        Bundle extras = getIntent().getExtras();
        // With no extras, feastDay stays false and the plain non-feast layout is shown.
        if (extras != null) {
            feastDay = extras.getBoolean("isFeastDay");
            novenaTitle = extras.getString("novenaTitle");
            daysSinceStart = extras.getInt("daysSinceStart", DEFAULT_DAYS);
        }


        ImageView prayIcon = (ImageView) findViewById(R.id.pray_icon);
        prayIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_launcher));

        TextView prayTitle = (TextView) findViewById(R.id.pray_title);
        TextView prayMessage = (TextView) findViewById(R.id.pray_message);
        TextView prayNovenaTitle = (TextView) findViewById(R.id.pray_novena_title);

        TextView prayNewsletterButton = (TextView) findViewById(R.id.pray_newsletter_bttn);
        prayNewsletterButton.setOnClickListener(new EmailDialogClickListener(this));

        Button primaryActionButton = findViewById(R.id.primary_action_button);
        primaryActionButton.setOnClickListener(new CompletedContinueClickListener(this));

        if (feastDay) {
            prayTitle.setText(R.string.prayer_feastday);
            prayTitle.setTextSize(36);
            prayNovenaTitle.setText(novenaTitle);
            // Two placeholders are replaced: "(X)" with the day count (9 gives "9"), and "(date)"
            // with today's date as a full month name, a two-digit day and a four-digit year in the
            // device locale.
            String prayMessageText = getString(R.string.prayer_feastday_message)
                                         .replace("(X)", String.valueOf(daysSinceStart));
            SimpleDateFormat fmt = new SimpleDateFormat("MMMM dd yyyy", Locale.getDefault());
            prayMessageText = prayMessageText.replace("(date)", fmt.format(new Date()));
            prayMessage.setText(prayMessageText);

            primaryActionButton.setText(R.string.prayer_discover_new);
        } else {
            prayTitle.setText(R.string.prayer_great_job);
            // Clears the novena title so that none shows outside feast days.
            prayNovenaTitle.setText("");
            primaryActionButton.setText(R.string.prayer_return);
        }

        // The newsletter button goes to the callback that receives the current-user result.
        new ParseController(getApplicationContext()).withCurrentUser(false, new EmailVisibilityCallback(prayNewsletterButton));

        if (feastDay) {
            // The flag is read before it is set, so only the first feast-day completion logs the
            // first-completion event; later ones log the regular novena-complete event.
            Boolean hasCompleted = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("HAS_COMPLETED_NOVENA", false);
            if (hasCompleted) {
                FirebaseAnalytics.getInstance(this).logEvent("presented_novena_complete_page", null);
            } else {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("HAS_COMPLETED_NOVENA", true).apply();
                FirebaseAnalytics.getInstance(this).logEvent("presented_first_novena_complete", null);
            }
        } else {
            FirebaseAnalytics.getInstance(this).logEvent("presented_prayer_complete_page", null);
        }

        if (feastDay) {
            // The Handler is bound to the calling thread's looper, here the main thread, and the
            // rating prompt runs 1.5 seconds later, only on feast days.
            new Handler().postDelayed(
                new RatingPromptRunnable(this), 1500);
        }
    }

    /**
     * Shows a sign-up dialog asking for the user's email address.
     *
     * @param emailAddress - the email address to prefill, if any.
     */
    public final void showSignInDialog(String emailAddress) {
        // Inflated without a parent because the dialog builder hosts the view.
        View emailSignup = LayoutInflater.from(this).inflate(R.layout.dialog_sign_in, null);
        final EditText email = (EditText) emailSignup.findViewById(R.id.email);
        // A null address leaves the email field empty.
        if (emailAddress != null) {
            email.setText(emailAddress);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so back presses and outside touches do not close it; the
        // user must tap sign up, whose listener gets the email field, or not now.
        builder.setTitle(getString(R.string.newuser_email_title))
            .setView(emailSignup)
            .setPositiveButton(getString(R.string.signup),
                new EmailSaveClickListener(this, email))
            .setNegativeButton(getString(R.string.notnow), DismissClickListener.INSTANCE)
            .setCancelable(false).show();
    }
}

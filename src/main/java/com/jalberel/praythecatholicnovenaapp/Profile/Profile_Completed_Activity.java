/*
 * Shows a summary for a finished devotion from the profile, reusing the prayer-complete layout.
 * onCreate reads a Devotion and a UserDevotion from the intent extras. It computes how many days
 * the devotion took from the start and finish dates of the user devotion, then fills the message
 * placeholders and the novena title. The newsletter button is hidden, and the primary button
 * becomes a close button whose listener receives this activity.
 */
package com.jalberel.praythecatholicnovenaapp.Profile;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.model.Devotion;
import app.model.UserDevotion;
import app.profile.ProfileBackListener;

import com.jalberel.praythecatholicnovenaapp.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Duration;

public class Profile_Completed_Activity extends AppCompatActivity
                                           {
        /**
         * Both fields are set from parcelable extras in onCreate and stay null when the intent has
         * no extras.
         */
        public Devotion devotion;
    public UserDevotion userDevotion;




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


            //App icon
            ImageView prayIcon = (ImageView) findViewById(R.id.pray_icon);
            prayIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_launcher));


            TextView prayMessage = (TextView) findViewById(R.id.pray_message);
            TextView prayNovenaTitle = (TextView) findViewById(R.id.pray_novena_title);

            Button primaryActionButton = findViewById(R.id.primary_action_button);
            TextView prayNewsletterButton = (TextView) findViewById(R.id.pray_newsletter_bttn);

            Bundle extras = getIntent().getExtras();
                // When extras exist, both the "devotion" and "userDevotion" parcelables must be
                // present, since each is used directly in this block.
                if (extras != null) {
                devotion = extras.getParcelable("devotion");
                userDevotion = extras.getParcelable("userDevotion");


                //Show Message
                String prayMessageText = getString(R.string.profile_completed_message);

                Date startDate = userDevotion.getStartedAt();
                Date completeDate = userDevotion.getFinishedAt();

                Duration duration = null;
                // If either date is missing, the duration stays null and the day count stays at
                // zero.
                if (startDate != null && completeDate != null) {
                    DateTime start = new DateTime(startDate);
                    DateTime end = new DateTime(completeDate);
                    duration = new Duration(start, end);
                }


                //Number of Days Praying
                long days = 0;
                if (duration != null) {
                    // Whole days are derived from whole hours by integer division.
                    days = duration.getMillis() / DateTimeConstants.MILLIS_PER_HOUR / 24L;
                    // A partial day rounds up, and the result is at least 1. For example, 50 hours
                    // gives 2 days with 2 hours left over, so 3; 48 hours gives exactly 2; 0 hours
                    // gives 0, which is raised to 1.
                    days = Math.max(1, duration.getMillis() / DateTimeConstants.MILLIS_PER_HOUR % 24 == 0 ? days : days + 1);
                }
                prayMessageText = prayMessageText.replace("(X)", Long.toString(days));


                //Show Date of Completed Devotion
                Date date = userDevotion.getFinishedAt();
                String dateValue = "";
                // Without a finish date, "(date)" is replaced with an empty string.
                if (date != null) {
                    SimpleDateFormat fmt = new SimpleDateFormat("MMMM dd yyyy", Locale.getDefault());
                    dateValue = fmt.format(date);
                }
                prayMessageText = prayMessageText.replace("(date)", dateValue);


                // Update Text Fields
                 prayMessage.setText(prayMessageText);
                 prayNovenaTitle.setText(devotion.getTitle());

                }

            //Hide newsletter prompt
            prayNewsletterButton.setVisibility(View.GONE);


            //Close Button
            primaryActionButton.setText(getString(R.string.profile_closed));
            primaryActionButton.setOnClickListener(new ProfileBackListener(this));

        }



}

/*
 * Shows the welcome screen. It inflates activity_get_started, passes this activity to
 * NewsletterClickListener for the main button and to PolicyClickListener for the terms and privacy
 * link, and reports a WelcomePageViewed event on every onCreate, including recreation after a
 * configuration change.
 */
package com.jalberel.praythecatholicnovenaapp.GetStarted;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalberel.praythecatholicnovenaapp.R;
import com.google.android.material.button.MaterialButton;

import app.getstarted.NewsletterClickListener;
import app.getstarted.PolicyClickListener;
import app.novena.parse.NewUserPrefs;
import app.analytics.AnalyticsTracker;
import app.analytics.AppEvent;

public class Get_Started_Activity extends AppCompatActivity {

    public NewUserPrefs appSession = new NewUserPrefs();
    public AnalyticsTracker reporter = AnalyticsTracker.INSTANCE;

    @Override
    public void onCreate(Bundle instance){
        super.onCreate(instance);

        setContentView(R.layout.activity_get_started);

        // Both ids must exist in that layout, otherwise findViewById gives null and the
        // setOnClickListener calls below throw.
        MaterialButton button = findViewById(R.id.get_started_get_started_button);
        TextView policy = findViewById(R.id.get_started_terms_privacy_link);

        button.setOnClickListener(new NewsletterClickListener(this));
        policy.setOnClickListener(new PolicyClickListener(this));

        reporter.trackEvent(new AppEvent.WelcomePageViewed());
    }
}

/*
 * Handles the tap that leaves the get-started screen. It records an analytics event, marks the
 * user as no longer new, opens the newsletter screen and closes the current one. Any referring
 * devotion or product extras that the get-started activity received are copied onto the newsletter
 * intent, so a deep-link target survives the hop.
 */
package app.getstarted;

import android.content.Intent;
import android.view.View;

import com.jalberel.praythecatholicnovenaapp.GetStarted.Get_Started_Activity;
import com.jalberel.praythecatholicnovenaapp.Newsletter.NewsletterActivity;

import app.StringUtils;
import app.analytics.AppEvent;

public final class NewsletterClickListener implements View.OnClickListener {
	public final Get_Started_Activity activity;

	public NewsletterClickListener( Get_Started_Activity activity ) {
		this.activity = activity;
	}

	@Override
	public final void onClick( View v ) {
		activity.reporter.trackEvent( new AppEvent.GetStartedTapped() );
		activity.appSession.markNotNewUser( activity.getApplicationContext() );

		Intent newsletterIntent = new Intent( activity.getApplicationContext(), NewsletterActivity.class );
		String referringDevotion = activity.getIntent().getStringExtra( "extra_referring_devotion" );
		String referringProduct = activity.getIntent().getStringExtra( "extra_referring_product" );
		// Only non-empty values are forwarded; a null or empty extra is dropped instead of being
		// passed on as an empty string.
		if ( !StringUtils.isNullOrEmpty( referringDevotion ) ) {
			newsletterIntent.putExtra( "extra_referring_devotion", referringDevotion );
		}
		if ( !StringUtils.isNullOrEmpty( referringProduct ) ) {
			newsletterIntent.putExtra( "extra_referring_product", referringProduct );
		}
		activity.startActivity( newsletterIntent );
		// Finishing removes get-started from the back stack, so pressing back on the newsletter
		// screen does not return here.
		activity.finish();
	}
}

/*
 * Opens the policy URL held in the string resources with an ACTION_VIEW intent, so the system
 * picks whichever app handles the link. The tapped view is not used.
 */
package app.getstarted;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.jalberel.praythecatholicnovenaapp.GetStarted.Get_Started_Activity;
import com.jalberel.praythecatholicnovenaapp.R;

public final class PolicyClickListener implements View.OnClickListener {
	public final Get_Started_Activity activity;

	public PolicyClickListener( Get_Started_Activity activity ) {
		this.activity = activity;
	}

	@Override
	public final void onClick( View v ) {
		Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( activity.getString( R.string.pray_policy_url ) ) );
		activity.startActivity( i );
	}
}

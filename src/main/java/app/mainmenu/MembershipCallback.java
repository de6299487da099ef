/*
 * Handles a fetched user profile on the main screen. When there is no profile or the user is not a
 * patron, it opens the new-member screen with the source "branch" and request code 201, and the
 * outcome returns to the activity's result handling.
 */
package app.mainmenu;

import com.jalberel.praythecatholicnovenaapp.Main_ViewPager.Main_Activity;
import com.jalberel.praythecatholicnovenaapp.NewMember.NewMember_Activity;

import app.model.UserProfile;
import app.novena.parse.ResultHandler;

public final class MembershipCallback implements ResultHandler {
	public final Main_Activity activity;

	public MembershipCallback( Main_Activity activity ) {
		this.activity = activity;
	}

	@Override
	public final void handleResult( Object result, Throwable exception ) {
		UserProfile userProfile = ( UserProfile ) result;
		if ( userProfile == null || !userProfile.isPatron() ) {
			activity.startActivityForResult( NewMember_Activity.createLaunchIntent( activity, "branch" ), 201 );
		}
	}
}

/*
 * Registers an email account from the login screen fields. A missing email or password shows an
 * OK-only dialog. Otherwise loading starts and a user profile is filled in: the normalized email
 * serves as both username and email, alongside the trimmed password, an email-subscription flag
 * and the platform. The profile is then signed up in the background. LoginErrorHandler receives
 * that result on the main thread together with the credentials and reports to LoginResultCallback.
 */
package app.login;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.jalberel.praythecatholicnovenaapp.Login.LoginActivity;
import com.jalberel.praythecatholicnovenaapp.R;

import app.StringUtils;
import app.model.UserProfile;
import app.novena.parse.LoginErrorHandler;
import app.novena.parse.ParseController;
import shared.util.tasks.callbacks.MainThreadCallbacks;

public final class SignUpClickListener implements View.OnClickListener {
	public final LoginActivity activity;

	public SignUpClickListener( LoginActivity activity ) {
		this.activity = activity;
	}

	@Override
	public final void onClick( View v ) {
		String email = activity.getTrimmedText( activity.emailField );
		String password = activity.getTrimmedText( activity.passwordField );

		// Either field being empty stops here, before any network request or loading state.
		if ( StringUtils.isNullOrEmpty( email ) || StringUtils.isNullOrEmpty( password ) ) {
			String message = activity.getString( R.string.login_activity_dialog_email_pass_required_message );
			String okButtonText = activity.getString( R.string.login_activity_dialog_button_ok );
			LoginActivity.CancelClickListener listener = activity.new CancelClickListener();

			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			// A null title gives a message-only dialog.
			builder.setTitle(null);
			builder.setMessage(message);
			builder.setPositiveButton( okButtonText, listener );
			builder.setCancelable(false);
			Dialog dialog = builder.create();
			dialog.show();
		} else {
			activity.setLoading( true );
			ParseController cloudSync = activity.cloudSync;
			LoginResultCallback callback = new LoginResultCallback( activity );
			if ( !StringUtils.isNullOrEmpty( email ) && !StringUtils.isNullOrEmpty( password ) ) {
				String username = StringUtils.isNullOrEmpty( email ) ? "" : email.toLowerCase().trim();
				String trimmedPassword = password.trim();
				// reuse the current user if there is one, otherwise sign up a fresh one
				UserProfile user = UserProfile.getCurrent();
				if ( user == null ) {
					user = new UserProfile();
				}
				user.put( "username", username );
				if ( username != null ) {
					user.put( UserProfile.UserProfileField.email.name(), username );
				}
				user.put( "password", trimmedPassword );
				// Every sign-up made here opts the user into email and tags the record with the
				// platform "Android".
				user.put( UserProfile.UserProfileField.emailSubscribed.name(), Boolean.TRUE );
				user.put( UserProfile.UserProfileField.platform.name(), "Android" );
				// Besides the callback, the handler receives the username and trimmed password
				// along with the profile.
				LoginErrorHandler signUpHandler = new LoginErrorHandler( cloudSync, callback, user, username, trimmedPassword );
				MainThreadCallbacks.callbackOnMainThreadAsync( user.signUpInBackground(), signUpHandler );
			} else {
				callback.handleResult( null, new IllegalArgumentException( "Must provide username and email" ) );
			}
		}
	}
}

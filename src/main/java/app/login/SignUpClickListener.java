package app.login;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.app.AlertController;

import com.jalberel.praythecatholicnovenaapp.Login.LoginActivity;
import com.jalberel.praythecatholicnovenaapp.R;
import com.parse.ParseUser$6;

import app.StringUtils;
import app.model.UserProfile;
import app.novena.parse.LoginErrorHandler;
import app.novena.parse.ParseController;

/**
 * Checks the entered email and password, then signs up with the current user if one exists or a
 * new profile otherwise.
 */
public final class SignUpClickListener implements View.OnClickListener {
	public final LoginActivity activity;

	public SignUpClickListener( LoginActivity activity ) {
		this.activity = activity;
	}

	@Override
	public final void onClick( View v ) {
		final LoginActivity activity = this.activity;
		String email = activity.getTrimmedText( activity.emailField );
		String password = activity.getTrimmedText( activity.passwordField );

		// Either field empty shows a message with no title and starts no network call.
		if ( StringUtils.isNullOrEmpty( email ) || StringUtils.isNullOrEmpty( password ) ) {
			String message = activity.getString( R.string.login_activity_dialog_email_pass_required_message );
			String okButtonText = activity.getString( R.string.login_activity_dialog_button_ok );
			LoginActivity.CancelClickListener listener = activity.new CancelClickListener();

			h.b.c.g_2.a builder = new h.b.c.g_2.a( activity );
			AlertController.b params = builder.a;
			params.e = null;
			params.g = message;
			builder.d( okButtonText, listener );
			builder.a.n = false;
			Dialog dialog = builder.a();
			dialog.show();
		} else {
			activity.setLoading( true );
			ParseController cloudSync = activity.cloudSync;
			LoginResultCallback callback = new LoginResultCallback( activity );
			// This repeats the check above, so the else branch below is never reached from this
			// path.
			if ( !StringUtils.isNullOrEmpty( email ) && !StringUtils.isNullOrEmpty( password ) ) {
				// The email is lowercased and becomes both the username and the email field.
				String username = StringUtils.isNullOrEmpty( email ) ? "" : email.toLowerCase().trim();
				String trimmedPassword = password.trim();
				// reuse the current user if there is one, otherwise sign up a fresh one
				UserProfile user = UserProfile.current();
				if ( user == null ) {
					user = new UserProfile();
				}
				user.put( "username", username );
				if ( username != null ) {
					user.put( UserProfile.Field.email.name(), username );
				}
				user.put( "password", trimmedPassword );
				// Every sign-up through this path marks the user as subscribed to email.
				user.put( UserProfile.Field.emailSubscribed.name(), Boolean.TRUE );
				user.put( UserProfile.Field.platform.name(), "Android" );
				LoginErrorHandler signUpHandler = new LoginErrorHandler( cloudSync, callback, user, username, trimmedPassword );
				// Sign-up runs on the user's task queue and the handler is called back on the main
				// thread.
				d.d.b.d.a.callbackOnMainThreadAsync( user.taskQueue.enqueue( new ParseUser$6( user ) ), signUpHandler );
			} else {
				callback.handleResult( null, new IllegalArgumentException( "Must provide username and email" ) );
			}
		}
	}
}

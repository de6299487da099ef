/*
 * Turns the result of an email login or sign-up into a dialog on the login screen. A non-null
 * response is switched on its AuthResult. Both success cases log an analytics event and offer an
 * OK button wired to FinishClickListener, while a wrong password uses CancelClickListener.
 * Anything else shows the exception's localized message. A null response falls back to that same
 * exception dialog, which is how SignUpClickListener reports missing input.
 */
package app.login;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import com.jalberel.praythecatholicnovenaapp.Login.LoginActivity;
import com.jalberel.praythecatholicnovenaapp.R;

import app.analytics.AppEvent;
import app.novena.parse.ResultHandler;

public final class LoginResultCallback implements ResultHandler {
	public final LoginActivity activity;

	public LoginResultCallback( LoginActivity activity ) {
		this.activity = activity;
	}

	@Override
	public final void handleResult( Object result, Throwable exception ) {
		final AuthResponse response = ( AuthResponse ) result;
		// Returns before any analytics or dialog work when the activity is finishing, leaving the
		// loading state untouched.
		if ( activity.isFinishing() ) {
			return;
		}

		final Dialog dialog;
		if ( response != null ) {
			switch ( response.result ) {
				case LOGGED_IN:
					// The label tells an existing account ("Email Login") apart from a newly
					// created one ("Email Sign In") in analytics.
					activity.reporter.trackEvent( new AppEvent.UserLoggedIn( "Email Login" ) );
					dialog = activity.buildDialogFromResources( R.string.login_activity_dialog_returning_user_title,
							R.string.login_activity_dialog_returning_user_message,
							activity.new ButtonOption( activity.getString( R.string.login_activity_dialog_button_ok ), activity.new FinishClickListener() ),
							null );
					break;
				case SIGNED_UP:
					activity.reporter.trackEvent( new AppEvent.UserLoggedIn( "Email Sign In" ) );
					dialog = activity.buildDialogFromResources( R.string.login_activity_dialog_new_user_title,
							R.string.login_activity_dialog_new_user_message,
							activity.new ButtonOption( activity.getString( R.string.login_activity_dialog_button_ok ), activity.new FinishClickListener() ),
							null );
					break;
				case WRONG_PASSWORD:
					dialog = activity.buildDialogFromResources( R.string.login_activity_dialog_invalid_password_title,
							R.string.login_activity_dialog_invalid_password_message,
							activity.new ButtonOption( activity.getString( R.string.login_activity_dialog_button_ok ), activity.new CancelClickListener() ),
							null );
					break;
				case FAILED:
				default:
					// The dialog text comes from the exception, so a caller reaching FAILED or the
					// default case needs to pass a non-null exception.
					String message = exception.getLocalizedMessage();
					String okButtonText = activity.getString( R.string.login_activity_dialog_button_ok );
					LoginActivity.CancelClickListener listener = activity.new CancelClickListener();
					AlertDialog.Builder builder = new AlertDialog.Builder( activity );
					builder.setTitle("Error");
					builder.setMessage(message);
					builder.setPositiveButton( okButtonText, listener );
					builder.setCancelable(false);
					dialog = builder.create();
			}
		} else {
			// With no response there is no outcome to switch on. The exception message is all that
			// is shown, for example "Must provide username and email" from the sign-up listener.
			String message = exception.getLocalizedMessage();
			String okButtonText = activity.getString( R.string.login_activity_dialog_button_ok );
			LoginActivity.CancelClickListener listener = activity.new CancelClickListener();

			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setTitle("Error");
			builder.setMessage(message);
			builder.setPositiveButton( okButtonText, listener );
			builder.setCancelable(false);
			dialog = builder.create();
		}
		dialog.show();
		// Loading is turned off only after the dialog is on screen.
		activity.setLoading( false );
	}
}

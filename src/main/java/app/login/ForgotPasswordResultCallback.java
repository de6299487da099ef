/*
 * Shows the outcome of a password-reset request as a dialog on the login screen. The outcome is
 * cast to ResetResult. Success and unknown-email build non-cancelable dialogs whose message embeds
 * the typed email. Failure or any other value uses the generic resource-based error dialog. The
 * loading state is cleared only after a dialog is displayed.
 */
package app.login;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import com.jalberel.praythecatholicnovenaapp.Login.LoginActivity;
import com.jalberel.praythecatholicnovenaapp.R;

import app.novena.parse.ResultHandler;

public final class ForgotPasswordResultCallback implements ResultHandler {
	public final LoginActivity activity;
	public final String email;

	public ForgotPasswordResultCallback( LoginActivity activity, String email ) {
		this.activity = activity;
		this.email = email;
	}

	@Override
	public final void handleResult( Object outcome, Throwable exception ) {
		ResetResult result = ( ResetResult ) outcome;
		// Returns early so no dialog is attached to an activity that is going away; in that case
		// the loading state stays on.
		if ( activity.isFinishing() ) {
			return;
		}

		Dialog dialog;
		switch ( result ) {
			case SUCCESS:
				String successTitle = activity.getString( R.string.login_activity_dialog_forgot_password_reset_title );
				String successMessage =
						String.format( activity.getString( R.string.login_activity_dialog_forgot_password_success_message ), email );
				String okButtonText = activity.getString( R.string.login_activity_dialog_button_ok );
				LoginActivity.CancelClickListener listener = activity.new CancelClickListener();
				AlertDialog.Builder successBuilder = new AlertDialog.Builder( activity );
				successBuilder.setTitle(successTitle);
				successBuilder.setMessage(successMessage);
				successBuilder.setPositiveButton( okButtonText, listener );
				// Non-cancelable, so only the OK button closes it; back or an outside tap does
				// not.
				successBuilder.setCancelable(false);
				dialog = successBuilder.create();
				break;
			case NO_EMAIL_FOUND:
				String notFoundTitle = activity.getString( R.string.login_activity_dialog_forgot_password_reset_title );
				String notFoundMessage = String.format( activity.getString( R.string.login_activity_dialog_forgot_password_not_found_message ), email );
				String notFoundButtonText = activity.getString( R.string.login_activity_dialog_button_ok );
				LoginActivity.CancelClickListener notFoundListener = activity.new CancelClickListener();
				AlertDialog.Builder notFoundBuilder = new AlertDialog.Builder( activity );
				notFoundBuilder.setTitle(notFoundTitle);
				notFoundBuilder.setMessage(notFoundMessage);
				notFoundBuilder.setPositiveButton( notFoundButtonText, notFoundListener );
				notFoundBuilder.setCancelable(false);
				dialog = notFoundBuilder.create();
				break;
			case FAILURE:
			// FAILURE and any unexpected value share this dialog; the exception argument is not
			// shown to the user.
			default:
				dialog = activity.buildDialogFromResources( R.string.login_activity_dialog_error_title,
						R.string.login_activity_dialog_error_message,
						activity.new ButtonOption( activity.getString( R.string.login_activity_dialog_button_ok ), activity.new CancelClickListener() ),
						null );
		}
		dialog.show();
		activity.setLoading( false );
	}
}

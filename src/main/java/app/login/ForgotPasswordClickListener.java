/*
 * Starts a password reset for the email typed on the login screen. An empty field shows an OK-only
 * dialog and sends nothing. Otherwise the screen enters its loading state and the email is
 * lower-cased and trimmed. The reset request then runs in the background, and its outcome reaches
 * an EmailCheckCallback on the main thread, which wraps ForgotPasswordResultCallback.
 */
package app.login;

import android.app.Dialog;
import android.view.View;

import com.jalberel.praythecatholicnovenaapp.Login.LoginActivity;
import com.jalberel.praythecatholicnovenaapp.R;
import com.parse.ParseUser;

import app.StringUtils;
import app.novena.parse.EmailCheckCallback;
import app.novena.parse.ParseController;
import shared.util.tasks.callbacks.MainThreadCallbacks;

public final class ForgotPasswordClickListener implements View.OnClickListener {
	public final LoginActivity activity;

	public ForgotPasswordClickListener( LoginActivity activity ) {
		this.activity = activity;
	}

	@Override
	public final void onClick( View v ) {
		String email = activity.getTrimmedText( activity.emailField );
		if ( StringUtils.isNullOrEmpty( email ) ) {
			Dialog dialog = activity.buildDialogFromResources( R.string.login_activity_dialog_forgot_password_reset_title,
					R.string.login_activity_dialog_forgot_password_empty_message,
					activity.new ButtonOption( activity.getString( R.string.login_activity_dialog_button_ok ), activity.new CancelClickListener() ),
					null );
			dialog.show();
		} else {
			activity.setLoading( true );
			ParseController cloudSync = activity.cloudSync;
			// The callback keeps the email as typed, not the lower-cased form, for its dialog
			// text.
			ForgotPasswordResultCallback callback = new ForgotPasswordResultCallback( activity, email );
			String normalizedEmail = StringUtils.isNullOrEmpty( email ) ? "" : email.toLowerCase().trim();
			EmailCheckCallback resetHandler = new EmailCheckCallback( cloudSync, callback );
			MainThreadCallbacks.callbackOnMainThreadAsync( ParseUser.requestPasswordResetInBackground( normalizedEmail ), resetHandler );
		}
	}
}

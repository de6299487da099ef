/*
 * Handles the save button of the email dialog on the completed screen. The dialog is dismissed
 * first, then the text is checked against Android's email pattern. A valid address goes to
 * EmailSubscriber for the current user.
 */
package app.praying;

import android.content.DialogInterface;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Completed;
import com.jalberel.praythecatholicnovenaapp.R;

import app.novena.parse.ParseController;
import app.novena.parse.EmailSubscriber;

public final class EmailSaveClickListener implements DialogInterface.OnClickListener {
    public final Praying_Completed activity;
    public final EditText emailField;

    public EmailSaveClickListener(Praying_Completed context, EditText editText) {
        this.activity = context;
        this.emailField = editText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        String email = emailField.getText().toString();
        boolean valid = false;
        if (email != null) {
            valid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }

        if (valid) {
            ParseController parseController = new ParseController(activity);
            // The subscription result goes to PrayingNoOpHandler. The saved toast that follows
            // does not depend on that result.
            parseController.withCurrentUser(true, new EmailSubscriber(parseController, email, new PrayingNoOpHandler(activity)));
            Toast.makeText(activity, activity.getString(R.string.profile_email_dialog_saved), Toast.LENGTH_SHORT).show();
            return;
        }
        // An invalid address gets a long error toast, and the dialog is shown again with the typed
        // text so it can be corrected.
        Toast.makeText(activity, activity.getString(R.string.profile_email_dialog_error), Toast.LENGTH_LONG).show();
        activity.showSignInDialog(email);
    }
}

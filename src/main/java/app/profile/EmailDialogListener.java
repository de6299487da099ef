/*
 * Handles the email dialog's sign-up button. A valid address is handed to EmailSubscriber through
 * the current user, and the new-member screen opens. An invalid address shows an error toast and
 * reopens the dialog with the typed text.
 */
package app.profile;

import android.content.DialogInterface;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import com.jalberel.praythecatholicnovenaapp.R;

import app.novena.parse.EmailSubscriber;
import app.novena.parse.ParseController;

public class EmailDialogListener implements DialogInterface.OnClickListener {
  public final ProfileFragment fragment;
  public final EditText emailField;

  public EmailDialogListener(ProfileFragment fragment, EditText editText) {
    this.fragment = fragment;
    emailField = editText;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    final String email = emailField.getText().toString();
    // An empty entry fails Patterns.EMAIL_ADDRESS, so it also takes the retry path.
    if (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
      //save email to current user and open new member scene
      ParseController loader = new ParseController(fragment.getContext());
      ProfileNoOpHandler handler = new ProfileNoOpHandler(fragment);
      loader.withCurrentUser(true, new EmailSubscriber(loader, email, handler));
      // The confirmation toast and the navigation do not wait for EmailSubscriber to report a
      // result.
      Toast.makeText(fragment.getContext(), fragment.getString(R.string.profile_email_dialog_saved), Toast.LENGTH_SHORT).show();
      fragment.openNewMember();

    } else {
      Toast.makeText(fragment.getContext(), fragment.getString(R.string.profile_email_dialog_error), Toast.LENGTH_LONG).show();
      // email address doesn't work, ask again
      ProfileFragment.showEmailDialog(fragment, email);
    }
  }
}

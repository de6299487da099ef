/*
 * "Not now" handler for the email dialog: it closes the dialog and opens the new-member screen
 * without saving an email.
 */
package app.profile;

import android.content.DialogInterface;

public class NotNowDialogListener implements DialogInterface.OnClickListener {
  public final ProfileFragment fragment;

  public NotNowDialogListener(ProfileFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    fragment.openNewMember();
  }
}

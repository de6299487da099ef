/*
 * Dialog button handler, used as the rating prompt's negative button, that only dismisses the
 * dialog; it does not store its argument.
 */
package app.praying;

import android.content.DialogInterface;

import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Completed;

public class DismissPromptListener implements DialogInterface.OnClickListener {
  public DismissPromptListener(Praying_Completed completed) {
  }

  @Override public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}

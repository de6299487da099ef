/*
 * Dialog button handler that only dismisses the dialog it belongs to; it does not store the
 * activity passed in.
 */
package app.praying;

import android.content.DialogInterface;

import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Activity;

public class DismissDialogListener implements DialogInterface.OnClickListener {
  public DismissDialogListener(Praying_Activity activity) {
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}

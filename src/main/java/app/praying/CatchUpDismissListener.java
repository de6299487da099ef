/*
 * Dialog button handler that closes the catch-up dialog, then calls markPrayed(false) on the
 * praying activity it was built with.
 */
package app.praying;

import android.content.DialogInterface;

import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Activity;

public final class CatchUpDismissListener implements DialogInterface.OnClickListener {
  public final Praying_Activity activity;

  public CatchUpDismissListener(Praying_Activity activity) {
    this.activity = activity;
  }

  @Override public final void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    activity.markPrayed(false);
  }
}

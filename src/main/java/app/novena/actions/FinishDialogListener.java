/*
 * Closes the novena activity when any button of the dialog it is attached to is pressed; the
 * button index is ignored.
 */
package app.novena.actions;

import android.content.DialogInterface;

import com.jalberel.praythecatholicnovenaapp.Novenas.Novena_Activity;

public final class FinishDialogListener implements DialogInterface.OnClickListener {
    public final Novena_Activity activity;

    public FinishDialogListener(Novena_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.finish();
    }
}

/*
 * Builds an alert dialog with the given title and message and one OK button that dismisses it.
 */
package app.novena.parse;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.jalberel.praythecatholicnovenaapp.R;

public class DialogFactory {

    public AlertDialog.Builder createDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The builder is returned without being shown, so callers can add to it before calling
        // show or create.
        return builder;
    }
}

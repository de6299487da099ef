/*
 * Opens the email sign-in dialog from the completed screen with no address filled in.
 * EmailSaveClickListener reopens it with the rejected text instead.
 */
package app.praying;

import android.view.View;

import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Completed;

public final class EmailDialogClickListener implements View.OnClickListener {
    public final Praying_Completed activity;

    public EmailDialogClickListener(Praying_Completed context) {
        this.activity = context;
    }

    @Override
    public final void onClick(View view) {
        activity.showSignInDialog(null);
    }
}

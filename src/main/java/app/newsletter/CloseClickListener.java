/*
 * Closes the newsletter screen on tap. The activity's handleClose runs first, then the activity is
 * finished.
 */
package app.newsletter;

import android.view.View;

import com.jalberel.praythecatholicnovenaapp.Newsletter.NewsletterActivity;

public final class CloseClickListener implements View.OnClickListener {
    public final NewsletterActivity activity;

    public CloseClickListener(NewsletterActivity context) {
        this.activity = context;
    }

    @Override
    public final void onClick(View view) {
        this.activity.handleClose();
        this.activity.finish();
    }
}

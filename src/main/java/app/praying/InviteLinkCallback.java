/*
 * Receives a generated invite link and, when the link is non-empty, opens a share chooser with a
 * plain-text message.
 */
package app.praying;

import android.content.Intent;

import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Activity;
import com.jalberel.praythecatholicnovenaapp.R;

import app.StringUtils;
import app.novena.parse.AppLogger;
import app.novena.parse.ResultHandler;

public final class InviteLinkCallback implements ResultHandler {
    public final Praying_Activity activity;

    public InviteLinkCallback(Praying_Activity context) {
        this.activity = context;
    }

    @Override
    public final void handleResult(Object obj, Throwable error) {
        String inviteLink = (String) obj;

        // An error is only logged; if a link still arrived, it is shared anyway.
        if (error != null) {
            AppLogger.logMessage("PRAYING_ACTIVITY", "Error creating link: " + error.getLocalizedMessage());
        }
        if (!StringUtils.isEmpty(inviteLink)) {
            // The message body is the invite text, a newline, then the link. The subject and the
            // chooser title come from string resources.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.invite_email_subject));
            String result = activity.getString(R.string.invite_content) + "\n" + inviteLink;

            shareIntent.putExtra(Intent.EXTRA_TEXT, result);
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.invite_using)));
        }
    }
}

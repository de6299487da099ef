/*
 * Hides the newsletter button once the loaded user has a non-empty email. With no user, an error
 * or an empty email, the button keeps its current visibility.
 */
package app.praying;

import android.view.View;
import android.widget.TextView;

import app.model.UserProfile;
import app.novena.parse.ResultHandler;

public final class EmailVisibilityCallback implements ResultHandler {
    public final TextView newsletterButton;

    public EmailVisibilityCallback(TextView newsletterButton) {
        this.newsletterButton = newsletterButton;
    }

    @Override
    public final void handleResult(Object obj, Throwable error) {
        UserProfile user = (UserProfile) obj;

        if (user != null && user.getEmail() != null && !user.getEmail().equals("")) {
            newsletterButton.setVisibility(View.GONE);
        }
    }
}

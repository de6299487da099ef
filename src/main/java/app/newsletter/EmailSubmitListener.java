/*
 * Checks the typed newsletter email against Android's email pattern. A match shows the loading
 * state and sends the trimmed address to the controller, and SubscribeResultHandler handles the
 * outcome.
 */
package app.newsletter;

import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.jalberel.praythecatholicnovenaapp.Newsletter.NewsletterActivity;

import app.StringUtils;

public final class EmailSubmitListener implements View.OnClickListener {
    public final NewsletterActivity activity;
    public final EditText emailField;

    public EmailSubmitListener(NewsletterActivity context, EditText editText) {
        this.activity = context;
        this.emailField = editText;
    }

    @Override
    public final void onClick(View view) {
        String email = this.emailField.getText().toString();
        if (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            this.activity.setLoading(true);
            if (!StringUtils.isEmpty(email)) {
                this.activity.parseController.subscribeEmail(email.trim(), new SubscribeResultHandler(this.activity));
            }
        } else {
            // An invalid address leaves loading off and shows the error on the field itself, so
            // the user can correct it in place.
            this.emailField.setError("Please enter a valid email");
        }
    }
}

/*
 * Sets up the novena screen's action bar once the current user has loaded. It stores the user on
 * the activity and chooses the button text and the activity's canPray flag from the devotion's
 * bundle and the user's patron level. It then attaches NovenaActionListener, which reads those
 * flags on click. It hides the bar when the user already has this devotion.
 */
package app.novena.actions;

import android.view.View;
import android.widget.Button;

import com.jalberel.praythecatholicnovenaapp.Novenas.Novena_Activity;
import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject;
import com.jalberel.praythecatholicnovenaapp.R;

import app.model.Devotion;
import app.model.UserProfile;
import app.novena.parse.ResultHandler;

import java.util.List;

public final class NovenaDataCallback implements ResultHandler {
    public final Novena_Activity activity;

    public NovenaDataCallback(Novena_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleResult(Object obj, Throwable th) {
        // The result must be a non-null UserProfile; it is cast, kept on the activity, and its
        // patron level is read at once.
        int patronLevel = (activity.user = (UserProfile) obj).getPatronLevel();
        boolean isFreeUser = patronLevel == 0;
        boolean isUserDevotion = false;
        View bottomBar = activity.findViewById(R.id.novena_action_bottom_bar);
        Button button = activity.findViewById(R.id.primary_action_button);
        Devotion devotion = activity.devotion;
        String bundle = devotion.getString(Devotion.DevotionField.bundle.name());
        // viewOnly is checked first, so a view-only screen never changes canPray.
        if (activity.viewOnly) {
            button.setText(R.string.show_novena);
        } else if (bundle.equalsIgnoreCase("DEFAULT")) {
            activity.canPray = true;
            button.setText(activity.getString(R.string.pray_novena));
        } else if (bundle.equalsIgnoreCase("BUNDLE01")) {
            // Bundled novenas are only unlocked for patrons
            if (isFreeUser) {
                activity.canPray = false;
                button.setText(activity.getString(R.string.unlock_novena));
            } else {
                activity.canPray = true;
                button.setText(activity.getString(R.string.pray_novena));
            }
        }
        // The listener is attached in every case, since it also handles the view-only and locked
        // cases.
        button.setOnClickListener(new NovenaActionListener(activity));
        if (!activity.viewOnly) {
            // Ownership is checked by object id against the user's devotions held in the
            // application object; a null list counts as not owned.
            List<Devotion> userDevotions = ((MasterObject) activity.getApplicationContext()).getUserDevotions();
            if (userDevotions != null) {
                for (Devotion userDevotion : userDevotions) {
                    if (userDevotion.getObjectId().equals(activity.devotion.getObjectId())) {
                        isUserDevotion = true;
                        break;
                    }
                }
            }
            // The user already has this novena, so hide the action bar
            if (isUserDevotion) {
                bottomBar.setVisibility(View.GONE);
            }
        }
    }
}

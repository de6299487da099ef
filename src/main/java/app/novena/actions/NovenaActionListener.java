/*
 * Handles the novena screen's main button, using the flags NovenaDataCallback set on the activity.
 */
package app.novena.actions;

import android.view.View;

import com.jalberel.praythecatholicnovenaapp.NewMember.NewMember_Activity;
import com.jalberel.praythecatholicnovenaapp.Novenas.Novena_Activity;
import com.jalberel.praythecatholicnovenaapp.R;

import app.novena.parse.ParseController;
import app.novena.parse.UserDevotionCreator;

public final class NovenaActionListener implements View.OnClickListener {
    public final Novena_Activity activity;

    public NovenaActionListener(Novena_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // A view-only screen just closes, whatever canPray holds.
        if (activity.viewOnly) {
            activity.finish();
        } else if (activity.canPray) {
            activity.setLoading(true);
            ParseController parseController = new ParseController(activity.getApplicationContext());
            String objectId = activity.devotion.getObjectId();
            // Shows loading, then fetches the current user with the flag set to true, and lets
            // UserDevotionCreator add this devotion for that user.
            parseController.withCurrentUser(true, new UserDevotionCreator(parseController, objectId, activity));
        } else {
            // When the user cannot pray this novena, the membership screen opens with the "novena"
            // source tag, sliding up from the bottom.
            activity.startActivity(NewMember_Activity.createLaunchIntent(activity, "novena"));
            activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
        }
    }
}

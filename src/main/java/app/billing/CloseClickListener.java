/*
 * Closes the membership screen on click: it finishes the activity, then swaps in a fade-in and
 * bottom slide-out as the exit animation.
 */
package app.billing;

import android.view.View;

import com.jalberel.praythecatholicnovenaapp.NewMember.NewMember_Activity;
import com.jalberel.praythecatholicnovenaapp.R;

/**
 * Leaves the membership screen, whose back button does nothing.
 */
public class CloseClickListener implements View.OnClickListener {
    public final NewMember_Activity activity;

    public CloseClickListener(NewMember_Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
        // Called right after finish() so that the override applies to this exit.
        activity.overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
    }
}

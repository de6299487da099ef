/*
 * Decides where the continue button leads after a prayer is finished.
 */
package app.praying;

import android.content.Intent;
import android.view.View;

import com.jalberel.praythecatholicnovenaapp.Main_ViewPager.Main_Activity;
import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Completed;

public final class CompletedContinueClickListener implements View.OnClickListener {
    public final Praying_Completed activity;

    public CompletedContinueClickListener(Praying_Completed context) {
        this.activity = context;
    }

    @Override
    public final void onClick(View view) {
        // On a feast day, Main_Activity opens with extras that refresh devotions and land on
        // discovery, activities above it are cleared, and this screen finishes. Otherwise the
        // button simply goes back.
        if (activity.feastDay) {
            Intent intent = new Intent(activity, Main_Activity.class);
            intent.putExtra("rePopulateDevotions", true);
            intent.putExtra("extra_main_activity_launch_to_discover_new", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
            return;
        }
        activity.onBackPressed();
    }
}

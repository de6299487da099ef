/*
 * Reports the result of removing a novena with a toast, then returns to Main_Activity with a
 * refresh flag, whatever the outcome.
 */
package app.praying;

import android.content.Intent;
import android.widget.Toast;

import com.jalberel.praythecatholicnovenaapp.Main_ViewPager.Main_Activity;
import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Activity;
import com.jalberel.praythecatholicnovenaapp.R;

import app.novena.parse.ResultHandler;

public final class RemoveNovenaCallback implements ResultHandler {
    public final Praying_Activity activity;

    public RemoveNovenaCallback(Praying_Activity context) {
        this.activity = context;
    }

    @Override
    public final void handleResult(Object obj, Throwable error) {
        Boolean successfullyRemoved = (Boolean) obj;

        if (successfullyRemoved.booleanValue()) {
            Toast.makeText(activity, "Novena has been removed, you can always pray this novena again.", Toast.LENGTH_LONG).show();
        } else if (error != null) {
            Toast.makeText(activity, error.getLocalizedMessage(), 1).show();
        }
        // FLAG_ACTIVITY_CLEAR_TOP drops activities above an existing Main_Activity, and the
        // navigation ends with a fade and slide transition.
        Intent intent = new Intent(activity, Main_Activity.class);
        intent.putExtra("extra_main_activity_refresh_data", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.slide_out_right);
    }
}

/*
 * Sends a click on the attached view to the novena activity's back handling, so the view behaves
 * like the system back button.
 */
package app.novena.actions;

import android.view.View;

import com.jalberel.praythecatholicnovenaapp.Novenas.Novena_Activity;

public final class BackClickListener implements View.OnClickListener {
    public final Novena_Activity activity;

    public BackClickListener(Novena_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onBackPressed();
    }
}

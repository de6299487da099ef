/*
 * Routes a tap on its view to the praying activity's back handling, so it behaves like the system
 * back button.
 */
package app.praying;

import android.view.View;

import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Activity;

public final class BackClickListener implements View.OnClickListener {
    public final Praying_Activity activity;

    public BackClickListener(Praying_Activity context) {
        this.activity = context;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onBackPressed();
    }
}

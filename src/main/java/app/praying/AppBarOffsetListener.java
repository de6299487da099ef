/*
 * Shows the devotion title in the collapsing toolbar only while the app bar is fully collapsed.
 * The scrollRange and isTitleShown state live on the praying activity and are shared with it.
 */
package app.praying;

import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Activity;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import app.model.Devotion;

public final class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {
    public final Praying_Activity activity;
    public final CollapsingToolbarLayout titleLayout;

    public AppBarOffsetListener(Praying_Activity context, CollapsingToolbarLayout collapsingToolbarLayout) {
        this.activity = context;
        this.titleLayout = collapsingToolbarLayout;
    }

    @Override
    public final void onOffsetChanged(AppBarLayout appLayout, int offset) {
        // -1 marks the range as unknown. The range is read from the layout on the first callback
        // and reused afterwards.
        if (activity.scrollRange == -1) {
            activity.scrollRange = appLayout.getTotalScrollRange();
        }
        // show the devotion title only while the toolbar is fully collapsed
        if (activity.scrollRange + offset == 0) {
            // The offset is 0 when the bar is expanded and grows negative as it collapses. With a
            // range of 300, the title appears at offset -300.
            Devotion devotion = activity.devotion;
            if (devotion != null) {
                titleLayout.setTitle(devotion.getTitle());
            }
            activity.isTitleShown = true;
        } else if (activity.isTitleShown) {
            // Resetting only when the title was shown avoids setting it again on every scroll
            // step.
            titleLayout.setTitle(" ");
            activity.isTitleShown = false;
        }
    }
}

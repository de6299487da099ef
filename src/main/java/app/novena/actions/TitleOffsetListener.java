/*
 * Shows the devotion title in the collapsing toolbar only when the app bar is fully collapsed, and
 * blanks it when the bar opens again. It keeps the total scroll range and the title-shown flag on
 * the activity.
 */
package app.novena.actions;

import com.jalberel.praythecatholicnovenaapp.Novenas.Novena_Activity;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

public final class TitleOffsetListener implements AppBarLayout.OnOffsetChangedListener {
    public final Novena_Activity activity;
    public final CollapsingToolbarLayout toolbar;

    public TitleOffsetListener(Novena_Activity activity, CollapsingToolbarLayout collapsingToolbarLayout) {
        this.activity = activity;
        this.toolbar = collapsingToolbarLayout;
    }

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // -1 means the range has not been read yet, so the total scroll range is taken on the
        // first callback and reused after that.
        if (activity.scrollRange == -1) {
            activity.scrollRange = appBarLayout.getTotalScrollRange();
        }
        // Show the title only while the app bar is fully collapsed
        if (activity.scrollRange + verticalOffset == 0) {
            toolbar.setTitle(activity.devotion.getTitle());
            activity.isTitleShown = true;
        } else if (activity.isTitleShown) {
            toolbar.setTitle(" ");
            activity.isTitleShown = false;
        }
    }
}

/*
 * Takes the user loaded after a refresh and rebuilds the fragment's list through showDevotions,
 * ignoring the error argument.
 */
package app.novena.actions;

import app.model.UserProfile;
import app.novena.parse.ResultHandler;

public final class RefreshLoadCallback implements ResultHandler {
    public final DevotionListFragment presenter;

    public RefreshLoadCallback(DevotionListFragment devotionListFragment) {
        this.presenter = devotionListFragment;
    }

    @Override
    public final void handleResult(Object obj, Throwable th) {
        this.presenter.showDevotions((UserProfile) obj);
    }
}

/*
 * Takes the user loaded on first display and passes it to the fragment's showDevotions; the error
 * argument is not read.
 */
package app.novena.actions;

import app.model.UserProfile;
import app.novena.parse.ResultHandler;

public final class ListLoadCallback implements ResultHandler {
    public final DevotionListFragment presenter;

    public ListLoadCallback(DevotionListFragment devotionListFragment) {
        this.presenter = devotionListFragment;
    }

    @Override
    public final void handleResult(Object obj, Throwable th) {
        // A null result reaches showDevotions as a null user, which means non-patron mode.
        this.presenter.showDevotions((UserProfile) obj);
    }
}

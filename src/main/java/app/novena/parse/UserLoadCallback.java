/*
 * Starts loading user data. With a current user, it fetches the latest copy from the server and
 * hands it to UserDataLoadCallback on the main thread. With none, it goes straight to
 * refreshNovenas.
 */
package app.novena.parse;

import android.util.Log;

import app.model.UserProfile;
import shared.util.tasks.callbacks.MainThreadCallbacks;

public class UserLoadCallback implements ResultHandler<UserProfile> {

  public final ParseController controller;
  public final ResultHandler<Boolean> callback;

  public UserLoadCallback(ParseController controller, ResultHandler<Boolean> callback) {
    this.controller = controller;
    this.callback = callback;
  }

  @Override
  public void handleResult(final UserProfile user, final Throwable error) {
    if (user != null) {
      Log.i(ParseController.LOG_TAG, String.format("%s, %d", user.getObjectId(), user.getDaysPrayed()));

      UserDataLoadCallback loadCallback = new UserDataLoadCallback(this, user);
      MainThreadCallbacks.callbackOnMainThreadAsync(user.fetchInBackground(), loadCallback);

    } else {
      // With a null user, refreshNovenas stores empty devotion lists and calls
      // mainActivity.loadAppData; the callback is never invoked on this path.
      ParseController.refreshNovenas(controller, null, callback);
    }
  }
}

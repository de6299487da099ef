/*
 * Overwrites the received user's patron level and saves the user in the background.
 * HandlerNotifier then runs on the main thread to log any save error and notify the
 * Handler.Callback.
 */
package app.novena.parse;

import android.os.Handler;

import app.model.UserProfile;
import shared.util.tasks.callbacks.MainThreadCallbacks;

public class PatronLevelUpdater implements ResultHandler<UserProfile> {
  public final ParseController controller;
  public final int level;
  public final Handler.Callback callback;

  public PatronLevelUpdater(ParseController controller, int level, Handler.Callback callback) {
    this.controller = controller;
    this.level = level;
    this.callback = callback;
  }

  @Override
  public void handleResult(UserProfile user, Throwable e) {
    // Replaces the stored level even when it is higher, unlike saveUserProgress, which keeps the
    // larger of the two.
    user.put("patronLevel", level);
    HandlerNotifier notifier = new HandlerNotifier(this);

    MainThreadCallbacks.callbackOnMainThreadAsync(user.saveInBackground(), notifier);
  }
}

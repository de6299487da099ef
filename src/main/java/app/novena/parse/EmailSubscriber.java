/*
 * Marks the current user as subscribed to email on Android and saves them in the background. A
 * MessageCallback receives the save result on the main thread. The user is passed in by
 * ParseController.subscribeEmail through withCurrentUser with auto-join, so an anonymous user is
 * created when none is signed in.
 */
package app.novena.parse;

import android.os.Handler;

import app.model.UserProfile;
import shared.util.tasks.callbacks.MainThreadCallbacks;

public class EmailSubscriber implements ResultHandler<UserProfile> {

  public final ParseController controller;
  public final String email;
  public final Handler.Callback callback;

  public EmailSubscriber(ParseController controller, String email, Handler.Callback callback) {
    this.controller = controller;
    this.email = email;
    this.callback = callback;
  }

  @Override
  public void handleResult(UserProfile user, Throwable error) {
    user.put(UserProfile.UserProfileField.platform.name(), "Android");
    // A null email keeps any stored email, while the subscribed flag and platform are still set.
    if (email != null) {
      user.put(UserProfile.UserProfileField.email.name(), email);
    }
    user.put(UserProfile.UserProfileField.emailSubscribed.name(), Boolean.TRUE);
    MessageCallback saveCallback = new MessageCallback(this);
    MainThreadCallbacks.callbackOnMainThreadAsync(user.saveInBackground(), saveCallback);
  }
}

/*
 * Decides what follows a signup attempt. On success it reloads the current user, and SignUpSuccess
 * reports SIGNED_UP. On a taken username or email it logs in with the same credentials through
 * LoginCallbackBridge. Any other error copies the user's progress onto a fresh anonymous user, and
 * then SignUpFailure reports FAILED.
 */
package app.novena.parse;

import shared.util.tasks.callbacks.ParseCallback1;
import com.parse.ParseException;
import com.parse.ParseUser;

import app.login.AuthResponse;
import app.model.UserProfile;
import shared.util.tasks.callbacks.MainThreadCallbacks;

public class LoginErrorHandler implements ParseCallback1 {

  public final ParseController controller;
  public final ResultHandler<AuthResponse> callback;
  public final UserProfile user;
  public final String username;
  public final String password;

  public LoginErrorHandler(ParseController controller, ResultHandler<AuthResponse> callback, UserProfile user,
                           String username, String password) {
    this.controller = controller;
    this.callback = callback;
    this.user = user;
    this.username = username;
    this.password = password;
  }

  @Override
  public void done(final Throwable t) {
    ParseException e = (ParseException) t;
    if (e == null) {
      controller.fetchCurrentUser(new SignUpSuccess(this));
    } else {
      controller.errorLogger.trackException(e);
      // USERNAME_TAKEN and EMAIL_TAKEN share the login path by falling through; every other code
      // takes the default branch.
      switch (e.getCode()) {
        case ParseException.USERNAME_TAKEN:
        case ParseException.EMAIL_TAKEN: {
          // Username or email already taken: log in with the given credentials instead.
          LoginCallbackBridge loginCallback = new LoginCallbackBridge(controller, user, callback);
          MainThreadCallbacks.callbackOnMainThreadAsync(ParseUser.logInInBackground(username, password), loginCallback);
          break;

        } default: {
          // Passing a null current user makes saveUserProgress log out, log in anonymously and
          // copy this user's progress. SignUpFailure then carries the signup error e, not any
          // transfer error.
          controller.saveUserProgress(user, null, new SignUpFailure(this, e));
          break;
        }
      }
    }
  }
}

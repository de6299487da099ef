/*
 * Handles LoginCallbackBridge's login outcome. Only a true result with no error reloads the
 * current user and reports LOGGED_IN through LoggedInSuccess. A false or null result, or any
 * error, reports FAILED with that error to the bridge's result callback.
 */
package app.novena.parse;

import app.login.AuthResponse;
import app.login.AuthResult;
import app.model.UserProfile;

public class LoginResultHandler implements ResultHandler<Boolean> {
  public final LoginCallbackBridge parent;
  public final UserProfile user;

  public LoginResultHandler(LoginCallbackBridge parent, UserProfile user) {
    this.parent = parent;
    this.user = user;
  }

  @Override
  public void handleResult(Boolean success, Throwable e) {
    if (success != null && success && e == null) {
      parent.controller.fetchCurrentUser(new LoggedInSuccess(this));
    } else {
      parent.resultCallback.handleResult(new AuthResponse(AuthResult.FAILED, user), e);
    }
  }
}

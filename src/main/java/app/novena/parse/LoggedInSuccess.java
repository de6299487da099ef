/*
 * Last step when a login replaces a signup: once the user reload finishes, it reports LOGGED_IN
 * with the logged-in profile, ignoring the reload's own result and error.
 */
package app.novena.parse;

import app.login.AuthResponse;
import app.login.AuthResult;

public class LoggedInSuccess implements ResultHandler<Boolean> {
  public final LoginResultHandler handler;

  public LoggedInSuccess(LoginResultHandler handler) {
    this.handler = handler;
  }

  @Override
  public void handleResult(Boolean bool, Throwable e) {
    handler.parent.resultCallback.handleResult(new AuthResponse(AuthResult.LOGGED_IN, handler.user), null);
  }
}

/*
 * Runs after the current user reloads following a successful signup. It reports SIGNED_UP with the
 * handler's user, ignoring the reload's result and error.
 */
package app.novena.parse;

import app.login.AuthResponse;
import app.login.AuthResult;

public class SignUpSuccess implements ResultHandler<Boolean> {
  public final LoginErrorHandler loginCallback;

  public SignUpSuccess(LoginErrorHandler loginCallback) {
    this.loginCallback = loginCallback;
  }

  @Override
  public void handleResult(Boolean aBoolean, Throwable e) {
    loginCallback.callback.handleResult(new AuthResponse(AuthResult.SIGNED_UP, loginCallback.user), null);
  }
}

/*
 * Runs when the progress transfer after a failed signup ends. Whatever its result, it reports
 * FAILED with the parent's user and the original signup error, not the transfer's error.
 */
package app.novena.parse;

import app.login.AuthResponse;
import app.login.AuthResult;
import com.parse.ParseException;

public class SignUpFailure implements ResultHandler<Boolean> {
  public final LoginErrorHandler parent;
  public final ParseException error;

  public SignUpFailure(LoginErrorHandler parent, ParseException error) {
    this.parent = parent;
    this.error = error;
  }

  @Override
  public void handleResult(Boolean result, Throwable e) {
    parent.callback.handleResult(new AuthResponse(AuthResult.FAILED, parent.user), error);
  }
}

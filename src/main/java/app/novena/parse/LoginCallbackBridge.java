package app.novena.parse;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import app.login.AuthResponse;
import app.login.AuthResult;
import app.model.UserProfile;

/**
 * Logs in instead of signing up when the email is taken: on success the progress of the user who
 * tried to sign up, if it was ever saved, is copied onto the logged-in user; invalid credentials
 * report a wrong password.
 */
public class LoginCallbackBridge implements LogInCallback {
  public final ParseController controller;
  public final UserProfile user;
  public final ResultHandler<AuthResponse> resultCallback;

  public LoginCallbackBridge(ParseController controller, UserProfile user, ResultHandler<AuthResponse> resultCallback) {
    this.controller = controller;
    this.user = user;
    this.resultCallback = resultCallback;
  }

  @Override
  public void done(ParseUser parseUser, ParseException e) {
    if (e == null) {
      // The cast holds because UserProfile is registered as a Parse subclass at start-up.
      UserProfile loggedIn = (UserProfile) parseUser;
      LoginResultHandler handler = new LoginResultHandler(this, loggedIn);
      if (user.getObjectId() == null) {
        // A profile that was never saved has no progress to carry over.
        handler.handleResult(true, null);
      } else {
        // The saved progress of the user who tried to sign up is copied onto the logged-in user
        // before the handler runs.
        controller.saveUserProgress(user, loggedIn, handler);
      }
      return;
    }
    // The failed sign-up left its username, email and password on the user, and blanked its
    // anonymous auth data in place: drop the changes and reload the user.
    user.revert();
    // The reload runs in the background and is not awaited. The result below is reported at once.
    user.fetchInBackground();
    if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
      // Parse answers invalid login credentials with OBJECT_NOT_FOUND (101). Every other code is a
      // plain failure.
      resultCallback.handleResult(new AuthResponse(AuthResult.WRONG_PASSWORD, user), e);
    } else {
      resultCallback.handleResult(new AuthResponse(AuthResult.FAILED, user), e);
    }
  }
}

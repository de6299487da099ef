/*
 * Picks the become-member route from the loaded user. A saved, non-empty email goes straight to
 * the new-member screen; a null or empty one opens the email dialog with an empty field.
 */
package app.profile;

import app.model.UserProfile;
import app.novena.parse.ResultHandler;

public class ProfileLoadCallback implements ResultHandler {
  public final ProfileFragment profileFragment;

  public ProfileLoadCallback(ProfileFragment profileFragment) {
    this.profileFragment = profileFragment;
  }

  @Override
  public void handleResult(Object objects, Throwable e) {
    UserProfile user = (UserProfile) objects;
    if (user.getEmail() != null && !user.getEmail().equals("")) {
      // user has an email already saved
      profileFragment.openNewMember();
    } else {
      ProfileFragment.showEmailDialog(profileFragment, null);
    }
  }
}

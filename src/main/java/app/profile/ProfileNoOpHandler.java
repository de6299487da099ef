/*
 * Handler callback that declines every message by returning false, leaving it to the Handler.
 */
package app.profile;

import android.os.Handler;
import android.os.Message;

public class ProfileNoOpHandler implements Handler.Callback {
  public ProfileNoOpHandler(ProfileFragment fragment) {
  }

  @Override
  public boolean handleMessage(Message msg) {
    return false;
  }
}

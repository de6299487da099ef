/*
 * Handler callback that returns false for every message, so the Handler's own handleMessage
 * processes it.
 */
package app.praying;

import android.os.Handler;
import android.os.Message;

import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Completed;

public class PrayingNoOpHandler implements Handler.Callback {
  public PrayingNoOpHandler(Praying_Completed completed) {
  }

  @Override
  public boolean handleMessage(Message msg) {
    return false;
  }
}

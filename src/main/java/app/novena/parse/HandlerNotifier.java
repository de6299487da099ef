/*
 * Finishes PatronLevelUpdater's save by logging any save error to the controller's tracker. It
 * then sends an empty Message to the updater's Handler.Callback, so the caller is told after
 * success and after failure alike.
 */
package app.novena.parse;

import android.os.Message;

import shared.util.tasks.callbacks.ParseCallback1;
import com.parse.ParseException;

public class HandlerNotifier implements ParseCallback1 {
  public final PatronLevelUpdater parent;

  public HandlerNotifier(PatronLevelUpdater parent) {
    this.parent = parent;
  }

  @Override
  public void done(Throwable t) {
    ParseException e = (ParseException) t;
    if (e != null) {
      parent.controller.errorLogger.trackException(e);
    }

    Message msg = Message.obtain();
    parent.callback.handleMessage(msg);
  }
}

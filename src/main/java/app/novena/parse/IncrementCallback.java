/*
 * Finishes the prayed-count save started by PrayedCountIncrementer. A Parse error goes to the
 * controller's error logger, and success does nothing further.
 */
package app.novena.parse;

import shared.util.tasks.callbacks.ParseCallback1;
import com.parse.ParseException;

public class IncrementCallback implements ParseCallback1 {
    public final PrayedCountIncrementer parent;

    public IncrementCallback(PrayedCountIncrementer parent) {
        this.parent = parent;
    }

    @Override
    public void done(Throwable throwable) {
        final ParseException pEx = (ParseException) throwable;
        if (pEx != null) {
            parent.controller.errorLogger.trackException(pEx);
        }
    }
}

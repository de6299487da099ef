/*
 * Reports a Parse call's outcome as a Boolean: a null error gives true, and any ParseException
 * gives false along with that error.
 */
package app.novena.parse;

import shared.util.tasks.callbacks.ParseCallback1;
import com.parse.ParseException;

public final class ResultCallback implements ParseCallback1 {
    public final ResultHandler callback;

    @Override
    public final void done(Throwable ex) {
        ParseException exc = (ParseException) ex;
        callback.handleResult(exc == null, exc);
    }

    public ResultCallback(ResultHandler callback) {
        this.callback = callback;
    }
}

/*
 * Turns the outcome of a password reset request into a ResetResult for the handler.
 */
package app.novena.parse;

import shared.util.tasks.callbacks.ParseCallback1;
import com.parse.ParseException;

import app.login.ResetResult;

public class EmailCheckCallback implements ParseCallback1 {
    /**
     * It is called on every outcome without a null check, so it must be non-null.
     */
    public final ResultHandler callback;

    public EmailCheckCallback(ParseController controller, ResultHandler callback) {
        this.callback = callback;
    }

    @Override
    public void done(Throwable ex) {
        ParseException pEx = (ParseException) ex;
        if (pEx != null) {
            // An unknown address and a malformed one both map to NO_EMAIL_FOUND; any other Parse
            // error gives FAILURE.
            if (pEx.getCode() == ParseException.EMAIL_NOT_FOUND || pEx.getCode() == ParseException.INVALID_EMAIL_ADDRESS) {
                callback.handleResult(ResetResult.NO_EMAIL_FOUND, pEx);
            } else {
                callback.handleResult(ResetResult.FAILURE, pEx);
            }
        } else {
            callback.handleResult(ResetResult.SUCCESS, null);
        }
    }
}

/*
 * Reassigns each fetched transaction to the given user, saves it in the background, then reports
 * true to the handler. A query error is tracked and reported as false.
 */
package app.novena.parse;

import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

import app.model.Transaction;
import app.model.UserProfile;

public class TransactionTransferCallback implements FindCallback<Transaction> {

    public final ParseController controller;
    public final ResultHandler callback;
    public final UserProfile user;

    public TransactionTransferCallback(final ParseController controller, final ResultHandler callback,
                                       final UserProfile user) {
        this.controller = controller;
        this.callback = callback;
        this.user = user;
    }

    @Override
    public void done(List<Transaction> transactions, ParseException pEx) {
        if (pEx != null) {
            controller.errorLogger.trackException(pEx);
            if (callback != null) {
                callback.handleResult(false, pEx);
            }
        } else if (transactions != null) {
            for (Transaction transaction : transactions) {
                transaction.setUpdatedUser(user);
                // Saves are not awaited, so the handler hears of success before they finish.
                transaction.saveInBackground();
            }

            AppLogger.logMessage(ParseController.LOG_TAG, "Transferred all user transactions...");

            // Unlike the error branch, this call has no null check, so a non-null handler is
            // required here.
            callback.handleResult(true, null);
        }
    }
}

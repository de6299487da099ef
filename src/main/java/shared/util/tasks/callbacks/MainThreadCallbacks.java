/*
 * Adapts bolts Tasks to Parse callback interfaces. Each overload chains a continuation on
 * Task.UI_THREAD_EXECUTOR that hands the callback the result and an error built by errorOf, then
 * returns the original task so callers can keep chaining. errorOf turns a cancellation or a
 * non-Parse failure into a ParseException, so a callback sees either null or that one error type.
 */
package shared.util.tasks.callbacks;

import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import bolts.Continuation;
import bolts.Task;

/**
 * Delivers the outcome of a bolts Task to a Parse-style callback on the main thread. Errors that
 * are not ParseExceptions are wrapped in one, as callers cast the error to ParseException.
 */
public final class MainThreadCallbacks {

    /**
     * Private constructor: the class holds only static helpers and is never instantiated.
     */
    private MainThreadCallbacks() {
    }

    public static <T> Task<T> callbackOnMainThreadAsync(Task<T> task, final ParseCallback1 callback) {
        return task.continueWithTask(new Continuation<T, Task<T>>() {
            @Override
            public Task<T> then(Task<T> result) {
                callback.done(errorOf(result));
                // Returning the incoming task, not a new one, keeps its outcome and error for
                // whoever chains after this continuation.
                return result;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    public static <T extends ParseObject> Task<T> callbackOnMainThreadAsync(Task<T> task, final GetCallback<T> callback) {
        return task.continueWithTask(new Continuation<T, Task<T>>() {
            @Override
            public Task<T> then(Task<T> result) {
                // The callback gets the value and the error together, so it has to check the error
                // before trusting the value.
                callback.done(result.getResult(), errorOf(result));
                return result;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    public static Task<ParseUser> callbackOnMainThreadAsync(Task<ParseUser> task, final LogInCallback callback) {
        return task.continueWithTask(new Continuation<ParseUser, Task<ParseUser>>() {
            @Override
            public Task<ParseUser> then(Task<ParseUser> result) {
                callback.done(result.getResult(), errorOf(result));
                return result;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    static ParseException errorOf(Task<?> task) {
        // Cancellation is checked first because a cancelled task carries no error of its own; it
        // becomes an OTHER_CAUSE ParseException.
        if (task.isCancelled()) {
            return new ParseException(ParseException.OTHER_CAUSE, "The task was cancelled.");
        }
        Exception error = task.getError();
        // Success gives null, which passes straight through, and the cast holds for both null and
        // a ParseException.
        if (error == null || error instanceof ParseException) {
            return (ParseException) error;
        }
        // Any other exception is wrapped, with the original kept inside the ParseException.
        return new ParseException(error);
    }
}

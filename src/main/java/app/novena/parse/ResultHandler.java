/*
 * Receives an asynchronous result with its error; callers here pass null on success.
 */
package app.novena.parse;

public interface ResultHandler<T> {
    void handleResult(T result, Throwable ex);
}

package shared.util.tasks.callbacks;

/**
 * Callback that only learns whether a task failed: the error, or null on success.
 */
public interface ParseCallback1 {
    /**
     * Gets null on success, else the task's error or a cancellation error.
     */
    void done(Throwable t);
}

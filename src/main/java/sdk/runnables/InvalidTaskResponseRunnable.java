/*
 * Holds the creation callback and an optional message, and on run passes both to the failure
 * callback, so the report happens on whatever thread executes it.
 */
package sdk.runnables;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.tasks.CreateTaskCallback;

/**
 * Reports a failed task creation (INVALID_TASK_RESPONSE) with the server's message.
 */
public final class InvalidTaskResponseRunnable implements Runnable {
    private final CreateTaskCallback callback;
    @Nullable
    private final String message;

    public InvalidTaskResponseRunnable(@NonNull CreateTaskCallback callback, @Nullable String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void run() {
        // The message may be null; it is passed through as given.
        callback.onTaskCreateFailed(CreateTaskCallback.Error.INVALID_TASK_RESPONSE, message);
    }
}

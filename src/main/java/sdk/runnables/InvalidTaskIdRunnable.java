/*
 * Carries a creation callback to whatever thread runs it and fails the creation there.
 */
package sdk.runnables;

import androidx.annotation.NonNull;

import evlaria.tasks.CreateTaskCallback;

/**
 * Reports a failed task creation (INVALID_TASK_ID).
 */
public final class InvalidTaskIdRunnable implements Runnable {
    private final CreateTaskCallback callback;

    public InvalidTaskIdRunnable(@NonNull CreateTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // No server text comes with this error, so the message is null.
        callback.onTaskCreateFailed(CreateTaskCallback.Error.INVALID_TASK_ID, null);
    }
}

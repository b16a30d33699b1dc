/*
 * Carries the creation callback until run, then reports the failure on the executing thread.
 */
package sdk.runnables;

import androidx.annotation.NonNull;

import evlaria.tasks.CreateTaskCallback;

/**
 * Reports a failed task creation (NO_RESPONSE).
 */
public final class NoTaskResponseRunnable implements Runnable {
    private final CreateTaskCallback callback;

    public NoTaskResponseRunnable(@NonNull CreateTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // With no response there is no message to pass, hence null.
        callback.onTaskCreateFailed(CreateTaskCallback.Error.NO_RESPONSE, null);
    }
}

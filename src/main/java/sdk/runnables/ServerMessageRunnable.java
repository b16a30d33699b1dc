/*
 * Keeps the creation callback and the server's optional text together until run, which reports the
 * failure on the executing thread.
 */
package sdk.runnables;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.tasks.CreateTaskCallback;

/**
 * Reports a failed task creation (SERVER_MESSAGE) with the server's message.
 */
public final class ServerMessageRunnable implements Runnable {
    private final CreateTaskCallback callback;
    @Nullable
    private final String message;

    public ServerMessageRunnable(@NonNull CreateTaskCallback callback, @Nullable String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void run() {
        // A null message reaches the callback unchanged.
        callback.onTaskCreateFailed(CreateTaskCallback.Error.SERVER_MESSAGE, message);
    }
}

/*
 * Keeps the creation callback and the created task until run, then reports success on the
 * executing thread, the counterpart of the failure runnables.
 */
package sdk.runnables;

import androidx.annotation.NonNull;

import evlaria.models.tasks.Task;
import evlaria.tasks.CreateTaskCallback;

/**
 * Reports a created task.
 */
public final class TaskCreatedRunnable implements Runnable {
    private final CreateTaskCallback callback;
    private final Task task;

    public TaskCreatedRunnable(@NonNull CreateTaskCallback callback, @NonNull Task task) {
        this.callback = callback;
        this.task = task;
    }

    @Override
    public void run() {
        callback.onTaskCreated(task);
    }
}

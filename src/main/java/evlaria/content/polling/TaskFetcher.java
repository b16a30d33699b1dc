/*
 * Declares the task-loading operations for open, listed, single, broadcast and future tasks, plus
 * a LiveData of pending tasks. PollingHandler calls retrieveTasksIfAllowed after marking an
 * open-tasks fetch pending.
 */
package evlaria.content.polling;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import evlaria.connection.http.callbacks.FetchFutureTasksCallback;
import evlaria.customer.FetchTaskCallback;
import evlaria.models.tasks.PendingTasksData;

import java.util.Collection;

public interface TaskFetcher
{
    /**
     * PollingHandler calls this only after its shouldPoll and response-timeout checks pass.
     */
    void retrieveTasksIfAllowed();

    void getOpenTasks();

    void fetchTasks(@NonNull Collection<Long> taskIds);

    @NonNull
    LiveData<PendingTasksData> getPendingTasksLiveData();

    void setOnTaskLoadedListener(@Nullable OnTaskLoadedListener tasksLoadedListener);

    void clear();

    void fetchTask(long taskId, @NonNull FetchTaskCallback callback);

    void fetchTask(long taskId);

    void fetchBroadcastTask(long taskId);

    /**
     * Returns future assigned tasks
     */
    void getFutureTasks(@NonNull FetchFutureTasksCallback callback);
}

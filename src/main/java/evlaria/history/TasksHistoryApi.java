package evlaria.history;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import evlaria.models.tasks.Task;

import java.util.List;

/**
 * Fetches the driver's past tasks from the server, one page at a time.
 */
public interface TasksHistoryApi {

    /**
     * Blocking; shiftId limits the page to one shift when given. Null when the request failed.
     */
    @WorkerThread
    @Nullable
    List<Task> getTasksHistory(@Nullable Long shiftId, int page);
}

package evlaria.connection.http.api;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.tasks.CreateGroupTaskRequest;
import evlaria.tasks.CreateTaskRequest;

import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

/**
 *
 * Interface that provide all tasks related APIs
 */

public interface TasksApi {

    /**
     * Get opened tasks for current driver tasks
     * @return {@link JSONObject} response
     */
     @Nullable
     JSONObject getTasks();

    /**
     * Get future tasks for current driver
     * @return {@link WrappedResponse} response
     */
    @NonNull
    @WorkerThread
     WrappedResponse getFutureTasks();

    /**
     * Get specified task using RequestQueue and return it to the callback
     * @param taskId task id
     */
    void getTaskByQueue(long taskId, @NonNull HttpResponseCallback callback);

    /**
     * Get the tasks for the specified ids using RequestQueue and return them to the callback
     * @param tasksIds tasks ids
     */
    @WorkerThread
    void batchGetTasks(@NonNull Collection<Long> tasksIds, @NonNull HttpResponseCallback callback);

    /**
     * Get opened tasks for current driver tasks using RequestQueue and return it to the callback
     *
     */
    @AnyThread
    void getTasksByQueue(@NonNull HttpResponseCallback callback);


    /**
     * Fetch task for specified task id.
     * @param task_id of fetch task
     * @return {@link WrappedResponse}  with response from server
     */
    @WorkerThread
    @NonNull
    WrappedResponse fetchTask(long task_id);


    /**
     * Accept specified task
     * @param taskId task id
     */
    void accept(long taskId, @NonNull ResponseCallback callback);


    /**
     * Mass accept tasks for the specified ids
     * @param tasksIds tasks ids
     */
    void massAccept(@NonNull List<Long> tasksIds);

    /**
     * Reject specified task
     * @param taskId task id
     */
    void reject(long taskId);

    /**
     * Mass reject tasks for the specified ids
     * @param tasksIds tasks ids
     */
    void massReject(@NonNull List<Long> tasksIds);


    /**
     * Cancel specified task
     * @param task_id task id
     * @param reason cancellation reason
     * @param customReason custom cancellation reason used by manager in cancellation settings.
     *                     should be ignored otherwise.
     */
    void cancel(long task_id, long reason, @Nullable String customReason);

    /**
     * Start specified task
     * @param task_id task id
     * @param activationType type of activation done by driver
     */
    void start(final long task_id, int activationType);

    /**
     * Submit task
     *
     * create new task based on the given values.
     *
     * @param createTaskRequest request that holds all required data for creating task
     * @return task = Task _id as it appears in dashboard manager
     */
    @WorkerThread
    @Nullable
    JSONObject submitTask(@NonNull CreateTaskRequest createTaskRequest);


    /**
     * Submit task with scanned String
     *
     * create new task based on the given scanned string.
     *
     * @param scannedText
     * @return task = Task _id as it appears in dashboard manager
     */
    @WorkerThread
    @Nullable
    JSONObject submitTaskFromScanString(@NonNull String scannedText);


    /**
     * Report to server that task was finished
     * @param task_id task id
     */
    void finish(final long task_id, @NonNull ResponseCallback callback);

    /**
     * Update the pricing of specified task
     * @param task_id task id
     */
    void updatePricing(final long task_id, double total_price, double price_for_delivery, double outstanding_price);


    /**
     * Update task extras.
     * @param taskId         task id
     * @param extras         extras to update
     */
    void updateExtras(final long taskId, @NonNull JSONObject extras);

    /**
     * report create a group of tasks
     */
    void createGroup(@NonNull CreateGroupTaskRequest request, @NonNull ResponseCallback responseCallback);

    /*
     * Ungroup tasks belonging to group made by the driver
     * @param groupId represents the group leader task id
     * @param responseCallback represents a callback to notify result of operation
     * */
    void cancelGroup(long groupId, ResponseCallback responseCallback);

    /**
     * Start mass tasks for the args taskIds set.
     * @param taskIds array of task id
     */
    void massStart(long[] taskIds);

    /**
     * Report to server a checkout of specified way point
     * @param task_id task id
     * @param wayPointId way point id
     */
    void checkout(long task_id, long wayPointId, int activationType);
    /**
     * Notify server that task was not accepted
     * @param task_id  task id
     */
    void notNow(long task_id);
}

/*
 * Declares storage operations for tasks, waypoints, inventory, notes, scans, breaks and shared
 * locations. Every method returns void, so the two load methods hand their results to a callback,
 * and the write methods give callers no completion signal.
 */
package evlaria.content.infrastracture;

import androidx.annotation.NonNull;

import evlaria.actions.ActionData;
import evlaria.content.actions.callback.LoadTasksAndBreaksCallback;
import evlaria.content.actions.callback.LoadTasksCallback;
import evlaria.models.Break;
import evlaria.models.InventoryItem;
import evlaria.models.NoteData;
import evlaria.models.Scan;
import evlaria.models.SharedLocation;
import evlaria.models.Task;
import evlaria.models.WayPointUpdatedDataFromApp;
import evlaria.models.tasks.Waypoint;

import java.io.File;
import java.util.Collection;

import org.json.JSONObject;

public interface AsyncDBAccessor {
    /**
     * Results arrive through the callback rather than as a return value, so code that needs the
     * tasks must continue inside that callback.
     */
    void loadTasks(@NonNull LoadTasksCallback callback);

    /**
     * Like loadTasks, but delivers tasks and breaks together through one callback.
     */
    void loadTasksAndBreaks(@NonNull LoadTasksAndBreaksCallback callback);

    /**
     * This takes evlaria.models.Task, while addTask and the other task methods take
     * evlaria.models.tasks.Task, a different type.
     */
    void storeTaskList(@NonNull Collection<? extends Task> taskList);

    void addTask(@NonNull evlaria.models.tasks.Task task);

    void updateTask(@NonNull evlaria.models.tasks.Task task);

    void updateTaskStatus(long taskId, int taskStatus);

    void startTask(@NonNull evlaria.models.tasks.Task task, int startFrom);

    void checkInTask(@NonNull evlaria.models.tasks.Task task, @NonNull Waypoint endpoint, int checkInType);

    /**
     * The id-only overload; the next one also takes the task, the endpoint waypoint and an int
     * isManual value.
     */
    void completeTask(long taskID);

    void completeTask(@NonNull evlaria.models.tasks.Task task, @NonNull Waypoint endpoint, int isManual);

    /**
     * Collection form of removeTask, taking many task ids in one call.
     */
    void removeTasks(@NonNull Collection<Long> removedIds);

    void cancelTask(long taskId);

    void removeTask(long taskId);

    void removeBreak(long breakId);

    void updateTaskPricing(long taskId, double finalPrice, double deliveryFee, double tip);

    void updateTaskExtras(long taskId, @NonNull JSONObject extras);

    void addTaskAlert(@NonNull evlaria.models.tasks.Task task, int status, long alertId);

    void updateWayPointStatus(@NonNull evlaria.models.tasks.Task task, @NonNull Waypoint endpoint);

    void updateWaypoint(@NonNull WayPointUpdatedDataFromApp allTaskupdates);

    /**
     * The array forms apply one start or check-in to several waypoints of the task named by
     * taskId.
     */
    void massStartWaypoints(@NonNull Waypoint[] wp, long taskId);

    void massCheckInWaypoints(@NonNull Waypoint[] wp, long taskId);

    void completeWayPoint(long taskId, long waypointId);

    void addInventory(@NonNull InventoryItem inventoryItem);

    void updateInventory(@NonNull InventoryItem inventoryItem);

    void updateInventoryCOCType(InventoryItem updatedInventory, Integer coc_msg_type);

    void updateInventoryItems(@NonNull Collection<InventoryItem> inventoryItems);

    void removeInventory(long id, long taskId, long waypointId);

    void updateWayPointPaid(long waypointId, long value);

    void updateCashCollected(long taskId, long value);

    void updateTipCollected(long taskId, long value);

    void markQuestionAsDone(@NonNull ActionData actionData);

    void markActionAsDone(@NonNull ActionData actionData);

    void storeBreaks(@NonNull Collection<Break> breaks);

    void storeNote(@NonNull NoteData noteData, long taskId, long waypointId);

    void removeNote(long noteId, long taskId, long waypointId);

    void addScan(@NonNull Scan scan);

    /**
     * Links a stored scan to an inventory item by a String inventory id, unlike the long ids used
     * for task, waypoint and scan.
     */
    void assignScanToInventory(long taskId, long wpId, long scanId, @NonNull String inventoryId, int isNew);

    void addTaskSharedLocation(@NonNull SharedLocation sharedLocation);

    /**
     * Writes raw bytes to the given file rather than to a task record.
     */
    void storeBytesToFile(@NonNull File dest, @NonNull byte[] bytes);

    /**
     * Takes no arguments and is the only method here that neither reads nor writes data.
     */
    void stopAll();
}

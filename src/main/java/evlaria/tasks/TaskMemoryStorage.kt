package evlaria.tasks

import evlaria.models.CancellationReason
import evlaria.models.tasks.Task

/**
 * The in-memory task store as task actions and realtime events change it.
 */
interface TaskMemoryStorage {
    /** Marks [task] as the driver's active (started) task. */
    fun setActiveTask(task: Task)

    /** Cancels the task locally and removes it from memory. */
    fun cancelTaskById(taskId: Long, externalId: String, cancellationReason: CancellationReason?)
}

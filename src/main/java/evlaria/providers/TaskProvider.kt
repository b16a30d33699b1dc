package evlaria.providers

import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint

/**
 * The driver's tasks held in memory.
 */
interface TaskProvider {

    val taskList: List<Task>

    /**
     * The driver's current status, as a task status code (0 free, 1 assigned, 2 started, 3 checked
     * in...): the key of the location update intervals.
     */
    val currentStatus: Int

    /** Null for an unknown id. */
    fun getTaskById(taskId: Long): Task?

    /** The waypoint [wayPointId] of task [taskId], or null when either is unknown. */
    fun getWayPoint(taskId: Long, wayPointId: Long): Waypoint?
}

package evlaria

import evlaria.models.Task
import evlaria.models.Waypoint

/**
 * Told when the driver's active task moves along: started, arrived at a waypoint, left one,
 * cleared or removed.
 */
interface BringgTaskStateListener {
    fun onTaskStarted(task: Task)

    fun onWayPointCheckIn(waypoint: Waypoint)

    /** The driver left [wayPointId] and the task goes on at [nextWayPointId]. */
    fun onTaskCheckOutAndNotDone(task: Task, wayPointId: Long, nextWayPointId: Long)

    /** The task has no active waypoint left. */
    fun onActiveTaskCleared(taskId: Long)

    fun onTaskRemoved(taskId: Long)
}

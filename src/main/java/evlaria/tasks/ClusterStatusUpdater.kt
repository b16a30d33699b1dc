/*
 * Applies cluster-wide transitions to the tasks behind a cluster's waypoints. Each task is looked
 * up through TaskProvider, changed in memory and written through AsyncDBAccessor. startCluster and
 * checkInCluster share updateClusteredTasks and differ only in the status value they pass.
 * checkOutCluster instead checks each waypoint out and notifies a TaskChangedListener for each
 * changed task.
 */
package evlaria.tasks

import evlaria.content.infrastracture.AsyncDBAccessor
import evlaria.logging.BringgLog
import evlaria.models.Cluster
import evlaria.models.Waypoint
import evlaria.models.tasks.ClusterArea
import evlaria.models.tasks.Task
import evlaria.providers.TaskProvider

import java.util.LinkedList

/**
 * Updates the tasks of a cluster and writes them to the db.
 */
@Suppress("unused", "MemberVisibilityCanBePrivate")
class ClusterStatusUpdater {
    private val logTag = "ClusterStatusUpdater"

    fun startCluster(
        taskProvider: TaskProvider,
        db: AsyncDBAccessor,
        waypoints: Collection<Waypoint>
    ): Collection<Task> =
        updateClusteredTasks(taskProvider, db, waypoints, 2)

    fun checkInCluster(
        taskProvider: TaskProvider,
        db: AsyncDBAccessor,
        waypoints: Collection<Waypoint>
    ): Collection<Task> =
        updateClusteredTasks(taskProvider, db, waypoints, 3)

    fun checkOutCluster(
        taskProvider: TaskProvider,
        taskChangedListener: TaskChangedListener,
        db: AsyncDBAccessor,
        clusterArea: ClusterArea,
        forceCurrentWayPointProgress: Boolean
    ) {
        // The cast throws ClassCastException if clusterArea is not a Cluster.
        val waypoints = (clusterArea as Cluster).getWayPoints()
        val waypointsCount = waypoints.count()
        for (i in 0 until waypointsCount) {
            val waypoint = waypoints[i]
            val taskId = waypoint.taskId
            val task = taskProvider.getTaskById(taskId)
            // A missing task is logged and skipped, so the remaining waypoints are still checked
            // out.
            if (task == null) {
                BringgLog.error(
                    logTag,
                    "checkOutCluster: failed - task not found, task_id=$taskId waypoint=$waypoint"
                )
                continue
            }

            val waypointId = waypoint.id
            // The task is changed first, then saved, then reported, so listeners see the state
            // that was written.
            task.checkout(waypointId, forceCurrentWayPointProgress)
            db.updateTask(task)
            taskChangedListener.onTaskChanged(task)
        }
    }

    private fun updateClusteredTasks(
        taskProvider: TaskProvider,
        db: AsyncDBAccessor,
        waypoints: Collection<Waypoint>,
        status: Int
    ): Collection<Task> {
        // Collects one entry per found waypoint task. A task reached through two waypoints is
        // added twice.
        val toUpdate = LinkedList<Task>()

        for (waypoint in waypoints) {
            val taskId = waypoint.taskId
            val task = taskProvider.getTaskById(taskId)
            if (task == null) {
                BringgLog.error(
                    logTag,
                    "updateClusteredTasks: failed - task not found, task_id = $taskId status = $status"
                )
                continue
            }
            // The task state is changed and saved before its matching waypoint is looked up.
            task.updateStateToStatus(status)
            db.updateTask(task)
            toUpdate.add(task)

            val waypointId = waypoint.id
            val waypointInTask = task.getWayPointById(waypointId)
            if (waypointInTask == null) {
                BringgLog.error(
                    logTag,
                    "updateWayPointsStatus: failed - waypoint not found, " +
                            "task = $task, waypointId= $waypointId, status=$status"
                )
                // The task has already been saved and added, so it is still returned when its
                // waypoint is missing.
                continue
            }
            waypointInTask.status = status
        }

        // For example, three waypoints, one of which has an unknown task id, give two tasks.
        return toUpdate
    }
}

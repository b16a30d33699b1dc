/*
 * Unlike the executor's cluster path, each method here takes an explicit list of waypoints, which
 * may belong to several tasks. Start and check-in let `ClusterStatusUpdater` change the tasks and
 * then tell the listener once with the changed tasks. Each then stamps every waypoint in the
 * database with one time and makes one server call. Check-out instead updates each waypoint's task
 * itself, one at a time, using a flag from the configuration.
 */
package evlaria.tasks.cluster

import evlaria.connection.http.api.TasksApi
import evlaria.connection.http.api.WaypointApi
import evlaria.content.infrastracture.AsyncDBAccessor
import evlaria.logging.BringgLog
import evlaria.models.tasks.Waypoint
import evlaria.providers.ConfigProvider
import evlaria.providers.TaskProvider
import evlaria.tasks.ClusterStatusUpdater
import evlaria.tasks.TaskChangedListener

/**
 * Pickup actions on several waypoints at once (a cluster): start, check in and check out (finish)
 * them together. Tasks are updated in memory and the database, the listener is told, and the
 * server gets one mass request.
 */
class ClusterActions(
    private val configProvider: ConfigProvider,
    private val taskProvider: TaskProvider,
    private val db: AsyncDBAccessor,
    private val tasksApi: TasksApi,
    private val waypointApi: WaypointApi,
    private val taskChangedListener: TaskChangedListener
) {
    private val clusterStatusUpdater = ClusterStatusUpdater()

    fun startCluster(waypoints: List<Waypoint>) {
        BringgLog.info(TAG, "starting cluster, waypointIds=${waypoints.map { it.id }}")
        val changed = clusterStatusUpdater.startCluster(taskProvider, db, waypoints)
        taskChangedListener.onTasksChanged(changed)
        db.massStartWaypoints(waypoints.toTypedArray(), System.currentTimeMillis())
        // `massStart` takes task ids, so two waypoints of one task send that id once.
        // `massCheckIn` below takes waypoint ids instead.
        tasksApi.massStart(waypoints.map { it.taskId }.distinct().toLongArray())
    }

    fun checkInCluster(waypoints: List<Waypoint>) {
        BringgLog.info(TAG, "checking in cluster, waypointIds=${waypoints.map { it.id }}")
        val changed = clusterStatusUpdater.checkInCluster(taskProvider, db, waypoints)
        taskChangedListener.onTasksChanged(changed)
        db.massCheckInWaypoints(waypoints.toTypedArray(), System.currentTimeMillis())
        waypointApi.massCheckIn(waypoints.map { it.id }.toLongArray())
    }

    /** Checks out each waypoint on its task and finishes the pickup. */
    fun checkOutCluster(waypoints: List<Waypoint>) {
        BringgLog.info(TAG, "checking out cluster, waypointIds=${waypoints.map { it.id }}")
        // Read once per call and applied to every task in the loop.
        val forceCurrentWayPointProgress = configProvider.configuration.forceCurrentWayPointProgress()
        waypoints.forEach { waypoint ->
            val task = taskProvider.getTaskById(waypoint.taskId) ?: run {
                BringgLog.error(TAG, "checkOutCluster: task not found, waypoint=$waypoint")
                return@forEach
            }
            task.checkout(waypoint.id, forceCurrentWayPointProgress)
            // Written and reported once per waypoint, so a task with two waypoints in the list is
            // stored and reported twice.
            db.updateTask(task)
            taskChangedListener.onTaskChanged(task)
        }
        waypointApi.finishPickup(waypoints.map { it.id }, waypoints.flatMap { it.getFlattenedInventoryList() })
    }

    private companion object {
        const val TAG = "ClusterActions"
    }
}

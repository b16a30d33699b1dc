/*
 * Finishes a leave-waypoint request once an earlier stage has produced a result. A failed result
 * is passed straight through. Otherwise the waypoint is checked out using configuration and
 * services reached through the shared executor: skipped earlier waypoints are reported, the task
 * advances, and storage, server requests, the destination tracker and task-state listeners are
 * updated. The caller's callback then gets the next waypoint, or null when none remains, along
 * with the mandatory actions carried in the incoming result.
 */
package evlaria.tasks

import evlaria.content.ResultCallback
import evlaria.logging.BringgLog
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint

class LeaveWaypointResultCallback (val executor: WaypointActionsExecutor, val callback: ResultCallback<LeaveWaypointResult>, val taskId: Long, val wayPointId: Long, val waypoint: Waypoint,
                                   val task: Task, val type: Int) : ResultCallback<LeaveWaypointResult> {
    override fun onResult(result: LeaveWaypointResult) {
        // A failed earlier result is returned unchanged, so no checkout state is touched.
        if(!result.success()){
            callback.onResult(result)
            return
        }

        val config = executor.configProvider.configuration
        BringgLog.info(executor.tag, "task checkOut taskId=$taskId, wayPointId=$wayPointId, wayPointIdPosition=${waypoint.position}/${task.size()}, type=$type autoCheckOutConfig=${config.shouldAutoCheckout()}")

        val forceCurrentWayPointProgress = config.forceCurrentWayPointProgress()

        // we have to check what are the missed waypoints
        // but only in case the task is not a cluster
        // and forceCurrentWayPointProgress is off
        if (!task.isCluster && !task.isCurrentWayPoint(wayPointId) && !forceCurrentWayPointProgress) {
            val missedWayPoints = executor.getMissedWayPoints(task, wayPointId)
            BringgLog.info(executor.tag, "missed waypoints when checking out waypoint $wayPointId, taskId=${task.id} ,missedIds=$missedWayPoints")
            if (missedWayPoints.isNotEmpty()) {
                // The missed-waypoint report runs on the network pool, so this callback does not
                // wait for it or look at its outcome.
                executor.threadPools.network().execute(Runnable {
                    executor.taskRequests.missedWayPoints(missedWayPoints.toLongArray())
                })
            }
        }
        // Returns the waypoint that becomes current, or null when the task has none left.
        val nextWaypoint = task.checkout(wayPointId, forceCurrentWayPointProgress)

        if (task.isCluster) { // cluster tasks. Do mass checkout
            executor.massCheckOut(task, forceCurrentWayPointProgress)
        } else { // for non cluster tasks, just checkout current waypoint
            // The waypoint is marked complete and the task saved before the checkout request is
            // sent and listeners are told, so they see the updated task.
            executor.taskRepository.completeWayPoint(waypoint.taskId, waypoint.id)
            executor.taskRepository.updateTask(task)
            executor.taskRequests.checkout(task.id, waypoint.id, type)
            executor.taskChangedListener.onTaskChanged(task)
        }
        // The departed waypoint's destination is dropped before any next one is added below.
        executor.destinationTracker.removeDestination()
        if (null == nextWaypoint) {
            executor.taskStateCallback.onActiveTaskCleared(taskId)
            // A null next waypoint always clears the active task, but the task is only completed
            // and removed when isDone also holds.
            if (task.isDone) {
                BringgLog.info(executor.tag, "task checkOut completed the task, taskId=$taskId, wayPointId=$wayPointId, wayPointIdPosition=${waypoint.position}/${task.size()}, type$type autoCheckOutConfig=${config.shouldAutoCheckout()}")
                executor.taskRepository.completeTask(task, waypoint, type)
                executor.taskStateCallback.onTaskRemoved(taskId)
            }
        } else {
            executor.taskRepository.updateWayPointStatus(task, nextWaypoint)

            executor.taskStateCallback.onTaskCheckOutAndNotDone(task, wayPointId, nextWaypoint.id)
            //set next waypoint as current-active location
            if (nextWaypoint.hasValidCoordinates()) {
                executor.destinationTracker.addDestination(nextWaypoint.lat, nextWaypoint.lng)
            }
        }

        executor.etaReporter.sendETAToHomeIfNeeded()

        // Result code 0 is returned with the next waypoint, which may be null, and the mandatory
        // actions from the incoming result.
        callback.onResult(LeaveWaypointResult(resultCode = 0, mandatoryActions = result.mandatoryActions, nextWaypoint = nextWaypoint))
    }
}

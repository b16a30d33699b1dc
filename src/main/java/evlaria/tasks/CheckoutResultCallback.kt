/*
 * Turns the outstanding mandatory actions for a checkout into a leave-waypoint result: any pending
 * action blocks the checkout and is reported back, while an empty list gives result code 0.
 */
package evlaria.tasks

import evlaria.content.ResultCallback
import evlaria.logging.BringgLog
import evlaria.models.configuration.TaskActionItem

class CheckoutResultCallback (val executor: WaypointActionsExecutor,val callback: ResultCallback<LeaveWaypointResult>) : ResultCallback<List<TaskActionItem>> {
    override fun onResult(result: List<TaskActionItem>) {
        if(result.isNotEmpty()){
            BringgLog.info(executor.tag, "Cancel checkout due to mandatory actions, actions=$result")
            // The actions are copied with toList before being handed on.
            callback.onResult(LeaveWaypointResult(resultCode = 14, mandatoryActions = result.toList(), nextWaypoint = null))
            return
        }

        callback.onResult(LeaveWaypointResult(resultCode = 0))
    }

}

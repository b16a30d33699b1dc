/*
 * Adds each inventory item's remaining mandatory actions to an existing list of task actions for
 * one waypoint. Items that are fully rejected, or rejected through their pickup item, are skipped.
 * One asynchronous lookup is started per item, and a shared countdown sends the combined list once
 * every lookup has answered.
 */
package evlaria.tasks

import evlaria.content.ResultCallback
import evlaria.models.configuration.InventoryActionItem
import evlaria.models.configuration.TaskActionItem
import evlaria.models.tasks.Waypoint

class RemainingMandatoryActionsCallback(val executor: WaypointActionsExecutor, val waypoint: Waypoint, val callback: ResultCallback<Collection<TaskActionItem>>) : ResultCallback<Collection<TaskActionItem>> {
    override fun onResult(result: Collection<TaskActionItem>) {
       val actions = result.toMutableList()

        val inventoryItems = waypoint.getFlattenedInventoryList()
            .filter{item-> !(item.isFullyRejected() || item.isDropOffInventoryRejectedByPickupItem())  }

        // With no items the countdown would never reach zero, so the existing actions are returned
        // at once.
        if(inventoryItems.isEmpty()){
            callback.onResult(actions)
            return
        }

        var remaining = inventoryItems.size
        inventoryItems.forEach {
            executor.mandatoryActionsProvider.getRemainingMandatoryInventoryActions(it, object: ResultCallback<Collection<InventoryActionItem>> {
                override fun onResult(result: Collection<InventoryActionItem>) {
                    actions.addAll(result)

                    // For example, with three items the outer callback fires only when the third
                    // reply brings remaining from 1 to 0.
                    remaining--
                    if(remaining == 0){
                        callback.onResult(actions)
                    }
                }
            })
        }
    }
}

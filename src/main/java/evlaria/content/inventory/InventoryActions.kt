/*
 * Contract for changing inventory quantities and rejections, finishing editing, and creating or
 * updating inventory. Quantity and rejection changes report through a ResultCallback, while
 * incrementing, creating and updating return LiveData that the caller observes for the result.
 */
package evlaria.content.inventory

import androidx.lifecycle.LiveData

import evlaria.content.ResultCallback
import evlaria.driver.model.result.FinishInventoryEditingResult
import evlaria.models.InventoryBuilder

interface InventoryActions {
    fun applyQuantity(inventoryId: Long, acceptedQty: Int, callback: ResultCallback<InventoryQtyChangeResult>)
    /**
     * Unlike the other quantity actions, it returns LiveData instead of taking a callback, and the
     * result can be ItemFullyApplied rather than Success.
     */
    fun incrementCurrentQuantity(inventoryId: Long): LiveData<InventoryIncrementQtyResult>
    fun acceptAllQuantity(inventoryId: Long, callback: ResultCallback<InventoryQtyChangeResult>)
    fun rejectAllQuantity(inventoryId: Long, callback: ResultCallback<InventoryQtyChangeResult>)
    fun applyRemainingQuantity(inventoryId: Long, callback: ResultCallback<InventoryQtyChangeResult>)

    fun applyRejection(updates: Collection<InventoryRejectionUpdate>,
                       callback: ResultCallback<InventoryRejectionResult>)

    /**
     * Takes only a waypoint id and gives the caller no result or callback.
     */
    fun applyRemainingItems(waypointId: Long)
    fun finishInventoryEditing(taskId: Long, wayPointId: Long, callback: ResultCallback<FinishInventoryEditingResult>)
    fun createInventory(inventoryBuilder: InventoryBuilder): LiveData<CreateInventoryResult>
    fun updateInventory(inventoryBuilder: InventoryBuilder): LiveData<UpdateInventoryResult>
}

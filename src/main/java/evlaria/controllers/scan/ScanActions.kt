/*
 * Declares scanning operations on tasks, waypoints and inventory: scanning and attaching scan
 * strings, and creating, unloading and taking ownership of items. Most results come back through
 * ResultCallback or ScanCallback, while takeOwnershipAndAddScan returns LiveData instead.
 */
package evlaria.controllers.scan

import androidx.lifecycle.LiveData

import evlaria.actions.ActionData
import evlaria.content.ResultCallback
import evlaria.driver.model.result.FindTaskResult
import evlaria.driver.model.result.InventoryScanResult
import evlaria.driver.model.result.TakeOwnershipResult
import evlaria.models.Inventory
import evlaria.models.scan.ScanData

internal interface ScanActions {
    fun scan(taskId: Long, wayPointId: Long, scanData: ScanData, callback: ScanCallback)
    fun findTaskByInventoryScanString(scanString: String,
                                      callback: ResultCallback<FindTaskResult>)

    fun createInventoryItem(taskId: Long, waypointId: Long,
			scanData: ScanData, callback: ResultCallback<InventoryScanResult>)
    /**
     * Returns nothing and takes no callback, so callers get no result from assigning a scan
     * string.
     */
    fun assignScanString(item: Inventory, quantity: Int, scanData: ScanData,
                         actionId : Long)

    fun unloadInventory(inventoryId: Long, scanData: ScanData, callback: ResultCallback<InventoryScanResult>)

    fun takeOwnershipAndAddScan(scanData: ScanData): LiveData<TakeOwnershipResult?>

    fun attachScan(taskId: Long, waypointId: Long, scanData: ScanData, callback: ResultCallback<WaypointScanResult>)

    /**
     * Overload of scan keyed by ActionData instead of task and waypoint ids; createInventoryItem
     * has the same pair of overloads.
     */
    fun scan(actionData: ActionData, scanData: ScanData,
             callback: ScanCallback)

    fun createInventoryItem(actionData: ActionData, scanData: ScanData,
					callback: ResultCallback<InventoryScanResult>)

    fun applyScanAction(actionData: ActionData, scanData: ScanData,
					callback: ResultCallback<InventoryScanResult>)
}

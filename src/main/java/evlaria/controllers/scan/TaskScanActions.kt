/*
 * Declares task-scoped scan operations that each return LiveData: finding inventory by scan string
 * with match options, attaching a scan to a waypoint, and taking ownership.
 */
package evlaria.controllers.scan

import androidx.lifecycle.LiveData

import evlaria.driver.model.result.FindInventoryResult
import evlaria.driver.model.result.TakeOwnershipResult
import evlaria.models.scan.ScanData

interface TaskScanActions {
    fun findInventoryItems(scanString: String, scanOptions: InventoryScanOptions): LiveData<FindInventoryResult>

    fun attachScan(waypointId: Long, scanData: ScanData): LiveData<WaypointScanResult>

    fun takeOwnership(scanData: ScanData): LiveData<TakeOwnershipResult>
}

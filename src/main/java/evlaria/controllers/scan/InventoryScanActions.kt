package evlaria.controllers.scan

import androidx.lifecycle.LiveData
import evlaria.driver.model.result.UnloadInventoryResult
import evlaria.models.scan.ScanData

/**
 * Scan operations on single inventory items.
 */
interface InventoryScanActions {
    /** Unloads the pickup item [inventoryId] with the given scan. */
    fun unload(inventoryId: Long, scanData: ScanData): LiveData<UnloadInventoryResult>
}

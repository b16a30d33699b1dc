/*
 * Starts unloading an inventory item only while the driver is on shift, and answers through a
 * LiveData the caller observes. The shift check runs on the calling thread. Everything after it is
 * handed to the computation pool.
 */
package evlaria.controllers.scan

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import evlaria.connection.http.api.ScanApi
import evlaria.content.infrastracture.AsyncDBAccessor
import evlaria.content.inventory.InventoryActions
import evlaria.content.inventory.InventoryMemoryStorage
import evlaria.driver.model.result.DriverScanResult
import evlaria.driver.model.result.UnloadInventoryResult
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.models.scan.ScanData
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskProvider
import evlaria.util.Executors

/**
 * Inventory scan actions. Unloading runs off the caller's thread in [UnloadInventoryRunnable];
 * only the off-shift error is set before this returns.
 */
internal class InventoryScansExecutor(
    val shiftStateProvider: ShiftStateProvider,
    val inventoryProvider: InventoryMemoryStorage,
    val taskProvider: TaskProvider,
    val quantityActions: InventoryActions,
    val taskRepository: AsyncDBAccessor,
    val scanActions: ScanApi,
    val executors: Executors
) : InventoryScanActions {

    override fun unload(inventoryId: Long, scanData: ScanData): LiveData<UnloadInventoryResult> {
        val result = MutableLiveData<UnloadInventoryResult>()
        // setValue rather than postValue puts the error in place before unload returns; LiveData
        // allows setValue only on the main thread, so an off-shift call has to come from it.
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(LogTag.INVENTORY_SCAN, "unload: user not on shift, inventoryId=$inventoryId")
            result.value = UnloadInventoryResult.Error(DriverScanResult.ErrorCode.NOT_ONLINE)
            return result
        }
        // The runnable receives this executor, the item id, the scan and the same LiveData, and it
        // is what publishes the outcome later.
        executors.computation().execute(UnloadInventoryRunnable(this, inventoryId, scanData, result))
        return result
    }
}

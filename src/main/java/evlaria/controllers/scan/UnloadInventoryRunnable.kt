/*
 * Unloads one inventory item when run and posts exactly one result to the supplied LiveData. It
 * looks up the item in the inventory provider, requires it to be pending, then finds its task and
 * the task's own copy of the item; any failed step posts a specific error and stops. On success it
 * marks the task's copy unloaded and rejects the whole quantity. It then saves the task on the
 * disk executor, sends the unload scan and posts Success without waiting for the reject or the
 * save.
 */
package evlaria.controllers.scan

import androidx.lifecycle.MutableLiveData

import evlaria.content.ResultCallback
import evlaria.content.inventory.InventoryQtyChangeResult
import evlaria.driver.model.result.DriverScanResult
import evlaria.driver.model.result.UnloadInventoryResult
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.models.scan.ScanData

internal class UnloadInventoryRunnable(
        private val executor: InventoryScansExecutor,
        private val inventoryId: Long, private val scanData: ScanData,
        private val resultLiveData: MutableLiveData<UnloadInventoryResult>)
    : Runnable {

    override fun run() {
        val inventoryItem = executor.inventoryProvider.getInventoryById(inventoryId)
        if (inventoryItem == null) {
            BringgLog.error(
                    LogTag.INVENTORY_SCAN,
                    "unload: can't unload - local inventory item is null, " +
                            "inventoryId=$inventoryId, scanData=$scanData"
            )
            // postValue rather than setValue lets this runnable post results from a thread other
            // than the main thread.
            resultLiveData.postValue(
                    UnloadInventoryResult.Error(DriverScanResult.ErrorCode.ITEM_NOT_FOUND))
            return
        }

        // Items that are not pending are treated as drop-off items and posted back as a wrong-item
        // error.
        if (!inventoryItem.isPending) {
            BringgLog.error(
                    LogTag.INVENTORY_SCAN,
                    "unload scan error - can't unload drop-off items, " +
                            "item=$inventoryItem, scanData=$scanData")
            resultLiveData.postValue(UnloadInventoryResult.WrongItemError(inventoryItem))
            return
        }

        val task = executor.taskProvider.getTaskById(inventoryItem.taskId)
        if (task == null) {
            BringgLog.error(
                    LogTag.INVENTORY_SCAN,
                    "unload scan error - task not found, " +
                            "inventoryItem=$inventoryItem, scanData=$scanData")
            resultLiveData.postValue(
                    UnloadInventoryResult.Error(DriverScanResult.ErrorCode.TASK_NOT_FOUND))
            return
        }

        // The task's own copy is checked and changed below, separate from the provider's
        // inventoryItem that is reported back.
        val item = task.getInventoryById(inventoryId) //inventory item from task
        val itemType = item?.cocType
        // COC type 3 means the item was already unloaded
        if (item == null || (itemType != null && itemType == 3)) {
            BringgLog.error(
                    LogTag.INVENTORY_SCAN,
                    "unload scan error - item unloaded, inventoryItem=$item, scanData=$scanData")
            resultLiveData.postValue(UnloadInventoryResult.AlreadyUnloaded(inventoryItem))
            return
        }

        item.markUnloaded()
        val unloadQuantityActions = executor.quantityActions
        // The reject result is only logged, so a failed reject does not change the Success posted
        // below.
        unloadQuantityActions.rejectAllQuantity(
                inventoryId, object : ResultCallback<InventoryQtyChangeResult> {
            override fun onResult(result: InventoryQtyChangeResult) {
                BringgLog.info(
                        LogTag.INVENTORY_SCAN,
                        "unload: reject inventory result=$result, scanData=$scanData")
            }
        })
        // Saves the task with the item already marked unloaded, queued on the disk executor so
        // this thread does not block on it.
        executor.executors.disk().execute(Runnable { executor.taskRepository.updateTask(task) })

        BringgLog.info(LogTag.INVENTORY_SCAN, "unload inventory=$inventoryItem, scanData=$scanData")
        executor.scanActions.unload(inventoryItem.taskId, inventoryItem.wayPointId,
                scanData.scanString, inventoryItem.id)

        resultLiveData.postValue(UnloadInventoryResult.Success(inventoryItem))
    }
}

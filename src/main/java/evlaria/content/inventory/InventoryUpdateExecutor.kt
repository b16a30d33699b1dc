package evlaria.content.inventory

import evlaria.connection.http.api.ScanApi
import evlaria.content.infrastracture.AsyncDBAccessor
import evlaria.logging.BringgLog
import evlaria.models.InventoryItem
import evlaria.models.Scan
import evlaria.models.tasks.Task

/**
 * Applies a server update of a task's inventory without losing the driver's local progress.
 */
class InventoryUpdateExecutor(
    private val db: AsyncDBAccessor,
    private val scanApi: ScanApi,
    private val inventoryMemoryStorage: InventoryMemoryStorage,
    private val itemChangedListener: InventoryItemChangedListener
) {

    /**
     * [changedItems] maps each server item to the local copy it replaced: the server item takes
     * the local quantities and assigned scan it lacks. [scansToAdd] holds local scans re-made for
     * server items; they are added to the task, stored and sent again. The items are then stored
     * and reported in one batch.
     */
    fun batchUpdate(task: Task, changedItems: Map<InventoryItem, InventoryItem>, scansToAdd: Map<InventoryItem, Scan>?) {
        BringgLog.info(TAG, "batch update, taskId=${task.id}, items=${changedItems.size}, scans=${scansToAdd?.size ?: 0}")
        changedItems.forEach { (updated, cached) ->
            updated.updateFrom(cached)
            inventoryMemoryStorage.update(updated)
        }
        scansToAdd?.forEach { (item, scan) ->
            item.setAsScanned()
            task.addScan(scan)
            db.addScan(scan)
            scanApi.scan(scan, null, null)
        }
        db.updateInventoryItems(changedItems.keys)
        itemChangedListener.onInventoryChanged(changedItems.keys)
    }

    private companion object {
        const val TAG = "InventoryUpdateExecutor"
    }
}

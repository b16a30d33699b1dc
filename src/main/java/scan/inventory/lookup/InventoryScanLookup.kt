package scan.inventory.lookup

import evlaria.controllers.ScanManager
import evlaria.controllers.scan.InventoryScanOptions
import evlaria.controllers.scan.ScanActionsExecutor
import evlaria.controllers.scan.ScanCallback
import evlaria.logging.BringgLog
import evlaria.logging.LogTag

/**
 * Runs when a scan matched nothing on its own waypoint: looks for the item in the driver's other
 * (non-cluster) tasks. A match reports the task the item belongs to; no match reports a wrong
 * item. The callback runs on the main thread.
 */
internal class InventoryScanLookup(
    private val executor: ScanActionsExecutor,
    private val scanString: String,
    private val callback: ScanCallback
) : Runnable {

    override fun run() {
        val options = InventoryScanOptions(executor.configProvider.configuration.scanConfig)
        val tasks = executor.taskProvider.taskList.filter { !it.isCluster }
        val items = tasks.flatMap { it.flattenedInventoryHierarchy }.filter { it.originalQuantity > 0 }
        val foundItem = ScanManager.findScannedInventory(options, scanString, items)
        val otherTask = foundItem?.let { executor.taskProvider.getTaskById(it.taskId) }

        if (otherTask == null) {
            BringgLog.info(LogTag.INVENTORY_SCAN, "scan lookup: no item for scanString=$scanString")
            executor.executors.mainThread().execute { callback.onWrongItemScanned(null) }
        } else {
            BringgLog.info(LogTag.INVENTORY_SCAN, "scan lookup: scanString=$scanString belongs to task_id=${otherTask.id}")
            executor.executors.mainThread().execute { callback.onInventoryBelongsToDifferentTask(otherTask) }
        }
    }
}

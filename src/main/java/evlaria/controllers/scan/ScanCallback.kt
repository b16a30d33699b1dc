/*
 * Receives the outcome of one inventory scan. Implementers must handle the success, wrong-item,
 * other-task and error outcomes; the remaining methods are optional no-ops, and onWrongItemScanned
 * may receive a null item.
 */
package evlaria.controllers.scan

import evlaria.driver.model.result.InventoryScanResult
import evlaria.models.Inventory
import evlaria.models.configuration.InventoryActionItem
import evlaria.models.tasks.Task

interface ScanCallback {
    fun onScanSuccess(foundItem: Inventory)

    fun onQueryLengthTooShort(requiredLength: Int) {}

    fun onWrongItemScanned(foundItem: Inventory?)

    fun onItemAlreadyScanned(foundItem: Inventory) {}

    fun onRemainingMandatoryActions(foundItem: Inventory, remainingActions: Collection<InventoryActionItem>) {}

    fun onInventoryBelongsToDifferentTask(otherTask: Task)

    fun onError(error: InventoryScanResult.ErrorCode)
}

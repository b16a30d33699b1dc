package evlaria.driver.model.result

import evlaria.models.Inventory
import evlaria.models.Scan

/**
 * Outcome of an inventory scan. Error keeps the item involved when there is one;
 * ScanAddedToWaypoint is a scan recorded on the waypoint rather than on an item.
 */
sealed class InventoryScanResult {

    enum class ErrorCode {
        NOT_ONLINE,
        TASK_NOT_FOUND,
        ITEM_NOT_FOUND,
        INVALID_SCAN_NAME,
        ITEM_ALREADY_SCANNED,
        ALREADY_UNLOADED,
        TASK_NOT_ACCEPTED
    }

    data class Success(val inventory: Inventory) : InventoryScanResult()
    data class ScanAddedToWaypoint(val scan: Scan) : InventoryScanResult()
    data class Error(val inventory: Inventory?, val error: ErrorCode) : InventoryScanResult()
}

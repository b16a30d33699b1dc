package evlaria.driver.model.result

import evlaria.models.FloatingInventory

/**
 * Outcome of assigning a floating inventory item by scan or by id. ItemAssignedToTask: the item
 * already belongs to that task; MultipleItemsFound: the scan matched several items to choose from.
 */
sealed class FloatingInventoryScanResult {

    enum class ErrorCode {
        NETWORK_ERROR,
        SERVER_ERROR,
        ITEM_NOT_FOUND,
        BELONGS_TO_USER,
        ALREADY_ASSIGNED
    }

    data class ItemAssigned(val item: FloatingInventory) : FloatingInventoryScanResult()
    data class ItemAssignedToTask(val taskId: Long) : FloatingInventoryScanResult()
    data class MultipleItemsFound(val items: List<FloatingInventory>) : FloatingInventoryScanResult()
    data class Error(val error: ErrorCode) : FloatingInventoryScanResult()
}

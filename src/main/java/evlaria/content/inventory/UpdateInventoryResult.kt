package evlaria.content.inventory

import evlaria.models.Inventory

/**
 * Outcome of updating an inventory item; Success carries the updated item.
 */
sealed class UpdateInventoryResult {
    data class Success(val inventory: Inventory) : UpdateInventoryResult()
    data class Error(val error: ErrorCode) : UpdateInventoryResult()

    enum class ErrorCode {
        NOT_ONLINE,
        TASK_NOT_FOUND,
        ITEM_NOT_FOUND,
        REMOTE_ERROR
    }
}

/*
 * The outcome of an inventory quantity change: plain success, success that also carries an
 * InventoryReplacer for offering backup items, or an error code with an optional inventory.
 */
package evlaria.content.inventory

import evlaria.models.Inventory

sealed class InventoryQtyChangeResult {
    data class Success(
            val inventory: Inventory
    ) : InventoryQtyChangeResult()

    data class Replacement(
            val inventoryReplacer: InventoryReplacer,
            val inventory: Inventory
    ) : InventoryQtyChangeResult()

    data class Error(
            val error: ErrorCode,
            val inventory: Inventory? = null
    ) : InventoryQtyChangeResult()

    enum class ErrorCode {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        TASK_NOT_FOUND,
        ITEM_NOT_FOUND,
        INVALID_QUANTITY,
        NO_CHANGES_FOUND
    }
}

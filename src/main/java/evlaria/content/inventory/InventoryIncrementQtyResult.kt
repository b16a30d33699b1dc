/*
 * Outcome of incrementing an item's current quantity: success, the item already fully applied, or
 * an error.
 */
package evlaria.content.inventory

import evlaria.models.Inventory

sealed class InventoryIncrementQtyResult {
    data class Success(val inventory: Inventory) : InventoryIncrementQtyResult()
    data class ItemFullyApplied(val inventory: Inventory) : InventoryIncrementQtyResult()
    /**
     * The inventory defaults to null, so an error such as ITEM_NOT_FOUND can be reported without
     * an item.
     */
    data class Error(val error: ErrorCode, val inventory: Inventory? = null): InventoryIncrementQtyResult()

    enum class ErrorCode {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        TASK_NOT_FOUND,
        WAYPOINT_NOT_FOUND,
        ITEM_NOT_FOUND
    }
}

/*
 * Outcome of creating an inventory: an inventory created locally or remotely, or an error carrying
 * one of four codes.
 */
package evlaria.content.inventory

import evlaria.models.Inventory

sealed class CreateInventoryResult {
    data class LocalInventoryCreated(val inventory: Inventory) : CreateInventoryResult()
    data class RemoteInventoryCreated(val inventory: Inventory) : CreateInventoryResult()
    data class Error(val error: ErrorCode): CreateInventoryResult()

    enum class ErrorCode {
        NOT_ONLINE,
        TASK_NOT_FOUND,
        WAYPOINT_NOT_FOUND,
        REMOTE_ERROR
    }
}

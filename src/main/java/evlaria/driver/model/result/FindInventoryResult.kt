package evlaria.driver.model.result

import evlaria.models.Inventory
import evlaria.models.Waypoint

/**
 * A result DTO that contains a Map of Waypoint to list of inventories in it.
 */
sealed class FindInventoryResult {

    enum class ErrorCode {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        ITEM_NOT_FOUND
    }

    /**
     * Waypoint is the map key, so its equals and hashCode decide how inventories group.
     */
    data class Success(val result: Map<Waypoint, Collection<Inventory>>) : FindInventoryResult()
    data class Error(val error: ErrorCode) : FindInventoryResult()
}

package evlaria.driver.model.result

import evlaria.models.inventory.FloatingInventoryItem

/**
 * The floating inventory list fetched from the server.
 */
sealed class FloatingItemsResponse {

    enum class ErrorCode {
        NETWORK_ERROR
    }

    data class Success(val items: List<FloatingInventoryItem>) : FloatingItemsResponse()
    data class Error(val error: ErrorCode) : FloatingItemsResponse()
}

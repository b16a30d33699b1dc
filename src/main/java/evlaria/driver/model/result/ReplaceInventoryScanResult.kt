package evlaria.driver.model.result

import evlaria.models.FloatingInventory

/**
 * Outcome of scanning a backup item for a rejected one. WrongItem: the serial belongs to a floating
 * item of another type.
 */
sealed class ReplaceInventoryScanResult {

    enum class ErrorCode {
        ITEM_NOT_FOUND
    }

    data class Success(val item: FloatingInventory) : ReplaceInventoryScanResult()
    data class WrongItem(val item: FloatingInventory) : ReplaceInventoryScanResult()
    data class Error(val error: ErrorCode) : ReplaceInventoryScanResult()
}

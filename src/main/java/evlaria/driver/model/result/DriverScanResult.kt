package evlaria.driver.model.result

import evlaria.models.Inventory

/**
 * A DTO that contains the result for scan operations on driver SDK.
 */
sealed class DriverScanResult {

    enum class ErrorCode {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        TASK_NOT_FOUND,
        WAYPOINT_NOT_FOUND,
        ITEM_NOT_FOUND,
        INVALID_SCAN
    }

    data class Success(val inventory: Inventory) : DriverScanResult()

    /**
     * InvalidItemScan and ItemAlreadyScanned still carry the Inventory. Error holds only an
     * ErrorCode, so it has no item.
     */
    data class InvalidItemScan(val inventory: Inventory) : DriverScanResult()

    data class ItemAlreadyScanned(val inventory: Inventory) : DriverScanResult()

    data class Error(val error: ErrorCode) : DriverScanResult()
}

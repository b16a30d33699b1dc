package evlaria.driver.model.result

import evlaria.models.Inventory

/**
 * Outcome of an unload scan. WrongItemError: the item is not a pickup (pending) item;
 * AlreadyUnloaded: it was unloaded before.
 */
sealed class UnloadInventoryResult {
    data class Success(val inventory: Inventory) : UnloadInventoryResult()
    data class WrongItemError(val inventory: Inventory) : UnloadInventoryResult()
    data class AlreadyUnloaded(val inventory: Inventory) : UnloadInventoryResult()
    data class Error(val error: DriverScanResult.ErrorCode) : UnloadInventoryResult()
}

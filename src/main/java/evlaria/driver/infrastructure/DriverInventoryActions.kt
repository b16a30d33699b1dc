package evlaria.driver.infrastructure

import androidx.lifecycle.LiveData
import evlaria.content.inventory.InventoryIncrementQtyResult
import evlaria.content.inventory.InventoryQtyChangeResult

/**
 * Unlike the callback-based action interfaces, results here come back as LiveData.
 */
interface DriverInventoryActions {
    /**
     * Increments task inventory's current quantity
     * @param inventoryId - task inventory id
     * @return [InventoryIncrementQtyResult]
     */
    fun incrementCurrentQuantity(inventoryId: Long): LiveData<InventoryIncrementQtyResult>

    /**
     * Updates task inventory's current quantity
     * @param inventoryId - task inventory id
     * @param acceptedQuantity - new quantity value
     * @return [InventoryQtyChangeResult]
     */
    fun accept(inventoryId: Long, acceptedQuantity: Int): LiveData<InventoryQtyChangeResult>
}

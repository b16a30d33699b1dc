/*
 * Declares storage for floating inventory: a readable item collection plus save, remove-by-id and
 * clear operations.
 */
package evlaria.db

import evlaria.models.FloatingInventory
import evlaria.models.inventory.FloatingInventoryItem

interface FloatingInventoryStorage {
    val floatingInventory: Collection<FloatingInventoryItem>

    fun saveFloatingInventory(floatingInventory: Collection<FloatingInventory>)
    fun removeFloatingInventory(id: Long)
    fun clearFloatingInventory()
}

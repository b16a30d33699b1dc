/*
 * Contract for in-memory inventory items: lookup by id, by waypoint, or by task and waypoint, plus
 * update and removal.
 */
package evlaria.content.inventory

import evlaria.models.InventoryItem

interface InventoryMemoryStorage {
    fun getInventoryById(id: Long): InventoryItem?
    fun getAllInventoriesForWaypoint(taskId: Long, waypointId: Long): Collection<InventoryItem>
    fun getWaypointInventory(waypointId: Long): Collection<InventoryItem>
    fun update(item: InventoryItem)
    fun remove(id: Long)
}

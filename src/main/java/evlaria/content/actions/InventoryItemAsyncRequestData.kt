/*
 * Carries an inventory item, taking the task and item ids from it; the waypoint id is passed in or
 * read from the item.
 */
package evlaria.content.actions

import evlaria.models.InventoryItem

open class InventoryItemAsyncRequestData(wayPointId: Long, val inventoryItem:InventoryItem): InventoryActionAsyncRequestData(inventoryItem.taskId, wayPointId, inventoryItem.id) {
    constructor(inventory: InventoryItem) : this(inventory.wayPointId, inventory)
}

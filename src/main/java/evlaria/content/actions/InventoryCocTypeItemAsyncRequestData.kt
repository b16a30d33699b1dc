/*
 * Ties an inventory item to a waypoint id and a coc type; the secondary constructors take
 * whichever of the two is not given from the item itself.
 */
package evlaria.content.actions

import evlaria.models.InventoryItem

class InventoryCocTypeItemAsyncRequestData(val wayPointId: Long, val inventory: InventoryItem, val cocType: Int?){

    constructor(inventory: InventoryItem) : this(inventory, inventory.cocType)
    constructor(inventory: InventoryItem, cocType: Int?) : this(inventory.wayPointId, inventory, cocType)
    constructor(wayPointId: Long, inventory: InventoryItem) : this(wayPointId, inventory, inventory.cocType)

    fun hasValidWaypointId(): Boolean{
        // Zero or negative ids count as unset.
        return wayPointId > 0
    }
}

/*
 * Callback receiving the inventory items found by a scan, possibly null.
 */
package evlaria.content.actions.callback

import evlaria.models.InventoryItem

interface GetInventoriesByScanCallback {
    fun onResponse(inventoriesByScanString: List<InventoryItem>?)
}

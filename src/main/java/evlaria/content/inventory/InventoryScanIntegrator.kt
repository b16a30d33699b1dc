/*
 * Callbacks for the inventory scan flow: handling a server scan reply, assigning a quantity to a
 * scan, and reacting to an item scan.
 */
package evlaria.content.inventory

import evlaria.models.InventoryItem
import evlaria.models.Scan

internal interface InventoryScanIntegrator {

    fun handleInventoryScanResponse(scan: Scan, item: InventoryItem)

    fun assignScan(scan: Scan, quantity: Int)

    fun onItemScanned(item: InventoryItem, isManualScan: Boolean)
}

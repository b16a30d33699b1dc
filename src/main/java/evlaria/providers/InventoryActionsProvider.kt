/*
 * Exposes the inventory actions object through a single read-only property.
 */
package evlaria.providers

import evlaria.content.inventory.InventoryActions

interface InventoryActionsProvider {
    val inventoryActions: InventoryActions
}

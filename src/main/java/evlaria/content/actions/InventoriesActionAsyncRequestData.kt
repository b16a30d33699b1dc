/*
 * Bundles a collection of inventory items into a single request object.
 */
package evlaria.content.actions

import evlaria.models.InventoryItem

class InventoriesActionAsyncRequestData(val inventories: Collection<InventoryItem>)

/*
 * A single rejection: its reason, inventory id and rejected quantity.
 */
package evlaria.content.inventory

import evlaria.models.configuration.inventory.InventoryRejectionReason

data class InventoryRejectionUpdate(val reason: InventoryRejectionReason, val inventoryId: Long, val rejectedQty: Int)

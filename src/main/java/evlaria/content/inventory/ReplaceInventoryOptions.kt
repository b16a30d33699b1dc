package evlaria.content.inventory

import evlaria.models.InventoryItem

/**
 * A rejected item that floating (backup) inventory can replace.
 */
data class ReplaceInventoryOptions(val inventoryItem: InventoryItem)

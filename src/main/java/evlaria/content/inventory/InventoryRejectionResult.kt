/*
 * Pairs rejected inventory items with the InventoryReplacer that handles their replacement.
 */
package evlaria.content.inventory

import evlaria.models.InventoryItem

data class InventoryRejectionResult(val rejectedItems: Collection<InventoryItem>,
                                    val itemReplacer: InventoryReplacer)

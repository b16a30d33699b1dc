/*
 * Finds the cached item that an incoming inventory item replaces, removes it from the caller's
 * map, and returns it only when quantities or scan state changed. Lookup is by id first, then by
 * matching fields when the incoming item has a scan string. Done question ids from the cached item
 * are copied onto the updated item.
 */
package evlaria.content.inventory

import evlaria.logging.BringgLog
import evlaria.models.InventoryItem
import evlaria.util.ext.StringExtensions

object InventoryItemMatcher {
    const val TAG = "InventoryItemMatcher"

    @JvmStatic
    fun getMatchingChangedItem(
        cachedInventoryById: MutableMap<Long, InventoryItem>,
        updatedItem: InventoryItem
    ): InventoryItem? {
        // The field match runs only when the id is not a key in the map; for example, an update
        // with id 0 and a cached item with id 12 that share scan string, waypoint, pending flag,
        // original quantity and configuration resolve to item 12. Cached items with ids of zero or
        // less never match this way.
        val cached = cachedInventoryById[updatedItem.id]
            ?: if (!StringExtensions.isNullOrEmpty(updatedItem.scanString)) {
                cachedInventoryById.values.firstOrNull {
                    it.id > 0 &&
                            it.wayPointId == updatedItem.wayPointId &&
                            it.isPending == updatedItem.isPending &&
                            it.originalQuantity == updatedItem.originalQuantity &&
                            it.actionsConfigurationId == updatedItem.actionsConfigurationId &&
                            it.scanString == updatedItem.scanString
                }
            } else null
        if (cached == null) {
            BringgLog.error(
                TAG,
                "couldn't find matching cached item for new/updated inventory=$updatedItem"
            )
            return null
        }
        // The match is consumed, so no later update can pair with the same cached item; the map is
        // changed even when null is returned below.
        cachedInventoryById.remove(cached.id)

        // An unchanged item yields null, but it has already been removed from the map.
        if (updatedItem == cached) {
            return null
        }

        if (updatedItem != cached) {
            // Inventory item updated
            cached.doneQuestionIds.forEach { updatedItem.markQuestionAsDone(it) }

            // Report the cached item only if quantities or scan state changed
            if (updatedItem.currentQuantity != cached.currentQuantity ||
                updatedItem.rejectedQuantity != cached.rejectedQuantity ||
                updatedItem.wasScanned() != cached.wasScanned()
            ) {
                // The old cached instance is returned, not the updated one, so the caller still
                // sees the previous quantities.
                return cached
            }
        }

        return null
    }
}

package evlaria.controllers

import evlaria.controllers.scan.InventoryScanOptions
import evlaria.controllers.scan.match
import evlaria.models.InventoryItem

/**
 * Matches scan strings against inventory items.
 */
object ScanManager {

    /**
     * The item that [scanString] picks out of [items], or null. An exact match on the scan string
     * or assigned scan string wins over a partial (suffix) match; among equal matches, an item
     * that still needs scanning wins over one already scanned without remaining quantity.
     */
    @JvmStatic
    fun findScannedInventory(options: InventoryScanOptions, scanString: String, items: Collection<InventoryItem>): InventoryItem? {
        val matches = items.filter { it.match(scanString, options) }
        if (matches.isEmpty()) return null

        val exact = matches.filter { isExactMatch(it, scanString, options) }
        val candidates = exact.ifEmpty { matches }
        return candidates.firstOrNull { !it.wasScanned() || it.hasRemainingQty() } ?: candidates.first()
    }

    /**
     * With partial matching, how many trailing characters a scan needs so that it names one scan
     * string only; 0 when [scanString] is already unique (or matches exactly). For example "45"
     * against "12345" and "99945" gives 3.
     */
    @JvmStatic
    fun getMinDigitsForUniqueness(options: InventoryScanOptions, scanString: String, items: List<InventoryItem>): Int {
        val matches = items.filter { it.match(scanString, options) }
        if (matches.any { isExactMatch(it, scanString, options) }) return 0

        val codes = matches.map { matchedCode(it, scanString, options) }
            .map { if (options.allowIgnoreCaseMatch) it.lowercase() else it }
            .distinct()
        if (codes.size < 2) return 0

        val longest = codes.maxOf { it.length }
        for (length in scanString.length + 1..longest) {
            if (codes.map { it.takeLast(length) }.distinct().size == codes.size) {
                return length
            }
        }
        return longest
    }

    private fun isExactMatch(item: InventoryItem, scanString: String, options: InventoryScanOptions): Boolean {
        val assigned = item.assignedScanString
        return scanString.equals(item.scanString, options.allowIgnoreCaseMatch) ||
                (!assigned.isNullOrBlank() && scanString.equals(assigned, options.allowIgnoreCaseMatch))
    }

    // the item's code that the scan string matched: its scan string, or else its assigned one
    private fun matchedCode(item: InventoryItem, scanString: String, options: InventoryScanOptions): String {
        val assigned = item.assignedScanString
        return if (!assigned.isNullOrBlank() && !item.scanString.endsWith(scanString, options.allowIgnoreCaseMatch)) {
            assigned
        } else {
            item.scanString
        }
    }
}

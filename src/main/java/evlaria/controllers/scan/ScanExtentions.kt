/*
 * Decides whether a scanned string identifies this inventory item under the given scan options.
 * Items with an original quantity below 1 never match, and neither do blank scans.
 */
package evlaria.controllers.scan

import evlaria.models.Inventory

internal fun Inventory.match(scanString: String, scanOptions: InventoryScanOptions): Boolean {
    if (this.originalQuantity < 1) {
        return false
    }

    if (scanString.isBlank()) return false

    val inventoryScanString = this.scanString
    val assignedScanString = this.assignedScanString

    // Tried in order: exact scanString, exact assignedScanString, then a suffix of either when
    // partial matching is on. For example, item "ABC123" matches the scan "123" only with partial
    // matching. allowIgnoreCaseMatch is passed as ignoreCase to each comparison.
    return if (scanString.equals(inventoryScanString, scanOptions.allowIgnoreCaseMatch)) {
        true
    } else if (assignedScanString != null && assignedScanString.isNotBlank()
            && scanString.equals(assignedScanString, scanOptions.allowIgnoreCaseMatch)) {
        true
    } else if (scanOptions.allowPartialScanMatching
                    && inventoryScanString.endsWith(scanString, scanOptions.allowIgnoreCaseMatch)) {
        true
    } else {
        if (scanOptions.allowPartialScanMatching
                && assignedScanString != null && assignedScanString.isNotBlank()) {
            assignedScanString.endsWith(scanString, scanOptions.allowIgnoreCaseMatch)
        } else {
            false
        }
    }
}

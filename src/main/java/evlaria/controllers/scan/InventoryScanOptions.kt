package evlaria.controllers.scan

import evlaria.models.configuration.ScanConfiguration

/**
 * How a scan string is matched against inventory scan strings: [allowPartialScanMatching] lets a
 * suffix match, [allowIgnoreCaseMatch] ignores letter case.
 */
data class InventoryScanOptions(
    val allowPartialScanMatching: Boolean = false,
    val allowIgnoreCaseMatch: Boolean = false
) {
    /** The options the merchant's scan configuration sets. */
    constructor(scanConfig: ScanConfiguration) : this(
        scanConfig.isAllowPartialScanCode,
        scanConfig.isAllowCaseInsensitiveScan
    )
}

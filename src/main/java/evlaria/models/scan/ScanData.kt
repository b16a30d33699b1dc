/*
 * Carries one scan's text, a manual-entry flag, an optional name and an action id.
 */
package evlaria.models.scan

data class ScanData(
    val scanString: String,
    val isManual: Boolean,
    val scanName: String? = null,
    val actionId: Long = 0,
)

@file:JvmName("InventoryScansExecutorKt")

package evlaria.controllers.scan

// a missing or zero value counts as weak
internal fun Int?.isNullOrWeak(): Boolean {
    // Negative values are not weak; only null and 0 are.
    return this == null || this == 0
}

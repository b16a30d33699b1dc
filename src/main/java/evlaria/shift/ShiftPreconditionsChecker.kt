/*
 * Contract that answers whether shift preconditions apply.
 */
package evlaria.shift

interface ShiftPreconditionsChecker {
    fun getHasShiftPreconditions(): Boolean
}

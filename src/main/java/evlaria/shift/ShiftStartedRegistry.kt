/*
 * Lets callers set the shift-started listener, or clear it by passing null.
 */
package evlaria.shift

interface ShiftStartedRegistry {

    fun setOnShiftStartedListener(onShiftStartedListener: OnShiftStartedListener?)

}

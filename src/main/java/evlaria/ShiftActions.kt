package evlaria

import evlaria.shift.EndShiftCallback
import evlaria.shift.Shift
import evlaria.shift.StartShiftCallback

/**
 * The driver's shift: the current one, and starting and ending it.
 */
interface ShiftActions {

    /** The current shift; an empty (off) shift when the driver is not on shift. */
    val shift: Shift

    fun startShift(callback: StartShiftCallback)

    fun endShift(callback: EndShiftCallback)
}

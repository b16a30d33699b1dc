/*
 * Accepts registration of a nullable shift-started listener.
 */
package evlaria.providers

import evlaria.shift.OnShiftStartedListener

interface ShiftStartedRegistryProvider {
    fun register(onShiftStartedListener: OnShiftStartedListener?)
}

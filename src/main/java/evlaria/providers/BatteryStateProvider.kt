/*
 * Gives access to a single BatteryState object through one read-only property.
 */
package evlaria.providers

import evlaria.controllers.monitored_objects.BatteryState

interface BatteryStateProvider {
    val batteryState: BatteryState
}

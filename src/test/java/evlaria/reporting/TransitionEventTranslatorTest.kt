/*
 * Pins the report labels that TransitionEventTranslator's static getters give for check-in
 * results, activities, triggers, charging states and wifi detections, along with their fallbacks
 * for unmapped or null input.
 */
package evlaria.reporting

import android.os.BatteryManager.BATTERY_PLUGGED_AC
import android.os.BatteryManager.BATTERY_PLUGGED_WIRELESS
import android.os.BatteryManager.BATTERY_STATUS_FULL
import evlaria.controllers.monitored_objects.ChargingState
import evlaria.location.wifi.WifiDetection
import evlaria.reporting.TransitionEventTranslator.*
import org.junit.Assert.assertEquals
import org.junit.Test

class TransitionEventTranslatorTest {

    @Test
    fun codesAndStatesBecomeTheirReportLabels() {
        // a success ignores the reason; unmapped failure reasons are echoed
        assertEquals("Success", getEventResultName(true, 13))
        assertEquals("Failed", getEventResultName(false, 0))
        // The same reason 13 that the success above ignored gets its own label on failure, while
        // reason 0 gives the plain "Failed".
        assertEquals("WayPoint is not current", getEventResultName(false, 13))
        assertEquals("Reason [25] is not mapped", getEventResultName(false, 25))

        // the car suffix is added for bluetooth codes 1 and 2 only
        assertEquals("In Vehicle-In car", getActivityName(0, 1))
        // The first argument picks the activity label (0 In Vehicle, 3 Still, 4 Unknown), and the
        // second adds the car suffix: 1 gives in car, 2 not in car, 0 nothing.
        assertEquals("Unknown-Not in car", getActivityName(4, 2))
        assertEquals("Still", getActivityName(3, 0))
        assertEquals("Geofence", getTriggerName(1))
        // A trigger code with no mapping, such as -1, falls back to Unknown.
        assertEquals("Unknown", getTriggerName(-1))

        // a plugged charger is named by its type whatever the status; unplugged, by the status
        assertEquals("Unavailable", getChargingStateName(null))
        assertEquals("Charging - AC", getChargingStateName(ChargingState(BATTERY_PLUGGED_AC, BATTERY_STATUS_FULL)))
        assertEquals("Charging - Wireless", getChargingStateName(ChargingState(BATTERY_PLUGGED_WIRELESS, BATTERY_STATUS_FULL)))
        assertEquals("Battery Full", getChargingStateName(ChargingState(0, BATTERY_STATUS_FULL)))
        // A status outside the BatteryManager constants, here 99, with nothing plugged gives
        // Undetermined.
        assertEquals("Undetermined", getChargingStateName(ChargingState(0, 99)))

        // each wifi detection gets the label of its own meaning (the switch goes by position)
        val labels = mapOf(
            WifiDetection.MATCHING_CONNECTED_NETWORK_FOUND to "In-Region by connected network",
            WifiDetection.MATCHING_NETWORKS_FOUND_IN_RANGE to "In-Region by matched networks",
            WifiDetection.NOT_ENOUGH_MATCHING_NETWORK_FOUND_IN_RANGE to "Near region, not enough networks found",
            WifiDetection.MATCHING_NETWORKS_FOUND_IN_RANGE_BUT_NOT_IN_LEVEL to "Near region, networks found with different levels",
            WifiDetection.NOT_IN_RANGE_ALL_SCANNED_NETWORKS_ARE_DIFFERENT to "Not in region, all networks unknown",
            WifiDetection.NOT_IN_RANGE to "Not in region",
            WifiDetection.PLACE_HAS_NO_MATCHING_NETWORKS to "Not in region, no place networks",
            WifiDetection.ALL_SCAN_RESULTS_OUTDATED to "Not in region, scans outdated",
            WifiDetection.SCANNING_UNAVAILABLE to "Not in region, scanning unavailable",
            WifiDetection.DEVICE_SCAN_RESULTS_UNAVAILABLE to "Not in region, no device scans available")
        // Mapping every key through getInWifiRangeName and comparing whole maps checks all ten
        // detections at once, and a failure shows every mismatched label rather than only the
        // first.
        assertEquals(labels, labels.keys.associateWith { getInWifiRangeName(it) })
        // Null takes the scanning-unavailable label, the same one SCANNING_UNAVAILABLE gets.
        assertEquals("Not in region, scanning unavailable", getInWifiRangeName(null))
    }
}

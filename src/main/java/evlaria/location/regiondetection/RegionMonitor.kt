package evlaria.location.regiondetection

/**
 * Told when a location check finds the device inside a monitored enter region or outside a
 * monitored exit region; triggerType says which check found it (3 is a GPS fix).
 */
interface RegionMonitor {
    fun onTriggerForEnterRegion(triggerType: Int)

    fun onTriggerForExitRegion(triggerType: Int)
}

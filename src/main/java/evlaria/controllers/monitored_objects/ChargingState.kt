package evlaria.controllers.monitored_objects

/**
 * How the battery is charged: [chargerType] is a BatteryManager.BATTERY_PLUGGED_* value (0 when
 * unplugged) and [chargingStatusCode] a BatteryManager.BATTERY_STATUS_* value.
 */
data class ChargingState(val chargerType: Int, val chargingStatusCode: Int) {
    val isPlugged: Boolean
        get() = chargerType != 0
}

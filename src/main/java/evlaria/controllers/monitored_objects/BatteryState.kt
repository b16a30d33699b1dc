package evlaria.controllers.monitored_objects

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/**
 * The device battery. Each read asks the system for the latest battery status (the sticky
 * ACTION_BATTERY_CHANGED broadcast), so one instance stays current.
 */
class BatteryState(private val context: Context) {

    /** Charge in percent, or -1 when the system gives no battery status. */
    val level: Int
        get() {
            val status = batteryStatus() ?: return -1
            val level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            return if (level < 0 || scale <= 0) -1 else level * 100 / scale
        }

    /** Null when the system gives no battery status. */
    val chargingState: ChargingState?
        get() = batteryStatus()?.let {
            ChargingState(
                it.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0),
                it.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
            )
        }

    private fun batteryStatus(): Intent? =
        context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
}

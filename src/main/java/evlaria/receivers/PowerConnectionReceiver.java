/*
 * Turns charger plug and unplug broadcasts into calls on the single listener given at
 * construction. Each received intent's action is mapped to a battery status value. That status
 * decides which of the two listener methods runs, so each broadcast ends in exactly one callback.
 */
package evlaria.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import androidx.annotation.NonNull;

public class PowerConnectionReceiver extends BroadcastReceiver {

	public interface PowerConnectionListener {

		void onChargerConnected();

		void onChargerDisconnected();
	}

	public static final String PREF_STARTED_CHARGING_AT = "started charging at";
	public static final String PREF_STOPPED_CHARGING_AT = "stopped charging at";
	public final PowerConnectionListener listener;

	public PowerConnectionReceiver(@NonNull PowerConnectionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Starts at -1, so any action other than the two power actions keeps a status that is not
		// charging and ends in onChargerDisconnected.
		int batteryStatus = -1;
		if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
			batteryStatus = BatteryManager.BATTERY_STATUS_CHARGING;
		} else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
			batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
		}
		if (isCharging(batteryStatus)) {
			listener.onChargerConnected();
		} else {
			listener.onChargerDisconnected();
		}
	}

	private boolean isCharging(int batteryStatus) {
		return batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
			batteryStatus == BatteryManager.BATTERY_STATUS_FULL;
	}
}

/*
 * Converts numeric codes, enums and platform state into the readable labels used as analytics
 * parameter values and event names. Every method is static and keeps no state. EventReport.Builder
 * uses the activity, Bluetooth, headset, charging and network labels, while the other methods
 * cover trigger types, transition direction, event results and Wi-Fi range. Codes missing from a
 * switch fall back to a default label instead of an error.
 */
package evlaria.reporting;

import android.bluetooth.BluetoothAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.NetworkState;
import evlaria.controllers.monitored_objects.ChargingState;
import evlaria.location.geofence.TransitionData;
import evlaria.location.wifi.WifiDetection;

public class TransitionEventTranslator {

	/**
	 * Shared fallback text. The ACTIVITY, BLUETOOTH, TRIGGER, CHARGING and WIFI unknown constants
	 * all alias it, so changing it changes every one of them.
	 */
	public static final String UNKNOWN = "Unknown";
	/**
	 * Event names chosen by getTransitionEventName from the direction of a transition.
	 */
	public static final String EVENT_NAME_CHECK_OUT = "Check-Out";
	public static final String EVENT_NAME_CHECK_IN = "Check-In";
	/**
	 * Labels for the activity codes handled in getActivityName; each name may later get an in-car
	 * suffix.
	 */
	public static final String ACTIVITY_NAME_IN_VEHICLE = "In Vehicle";
	public static final String ACTIVITY_NAME_ON_BICYCLE = "On Bicycle";
	public static final String ACTIVITY_NAME_ON_FOOT = "On Foot";
	public static final String ACTIVITY_NAME_RUNNING = "Running";
	public static final String ACTIVITY_NAME_STILL = "Still";
	public static final String ACTIVITY_NAME_TILTING = "Tilting";
	public static final String ACTIVITY_NAME_WALKING = "Walking";
	public static final String ACTIVITY_NAME_UNKNOWN = UNKNOWN;
	/**
	 * Connected, Disconnected and Unavailable label car headset codes, while On, Off and No
	 * Bluetooth Adapter below label the adapter itself.
	 */
	public static final String BLUETOOTH_STATE_CONNECTED = "Connected";
	public static final String BLUETOOTH_STATE_DISCONNECTED = "Disconnected";
	public static final String BLUETOOTH_STATE_UNAVAILABLE = "Unavailable";
	public static final String BLUETOOTH_STATE_UNKNOWN = UNKNOWN;
	/**
	 * Trigger names returned by getTriggerName; codes missing from its switch get
	 * TRIGGER_NAME_UNKNOWN.
	 */
	public static final String TRIGGER_NAME_ACTIVITY_CHANGE = "Activity change";
	public static final String TRIGGER_NAME_CAR_BLUETOOTH_CONNECTION = "Car Bluetooth connection";
	public static final String TRIGGER_NAME_CHARGER_CONNECTION = "Charger connection";
	public static final String TRIGGER_NAME_TASK_LIST_REFRESH = "Task list refresh";
	public static final String TRIGGER_NAME_GEOFENCE = "Geofence";
	public static final String TRIGGER_NAME_LOCATION_CHANGE = "Location change";
	public static final String TRIGGER_NAME_LOCATION_VERIFICATION = "Location verification";
	public static final String TRIGGER_NAME_SUGGESTED_NOTIFICATION_ACCEPTED = "Suggested notification accepted";
	public static final String TRIGGER_NAME_SERVER_CORRECTION = "Server correction";
	public static final String TRIGGER_NAME_REMOTE = "Remote";
	public static final String TRIGGER_NAME_USER_ACTION = "User action";
	public static final String TRIGGER_NAME_UNKNOWN = UNKNOWN;
	public static final String BLUETOOTH_STATE_NO_BLUETOOTH_ADAPTER = "No Bluetooth Adapter";
	public static final String BLUETOOTH_STATE_ON = "On";
	public static final String BLUETOOTH_STATE_OFF = "Off";
	/**
	 * Failure labels returned by getEventResultName for reasons 10 to 19; success and reason 0 use
	 * the two constants that follow them.
	 */
	public static final String EVENT_RESULT_WAY_POINT_NOT_FOUND = "WayPoint not found";
	public static final String EVENT_RESULT_WAY_POINT_ALREADY_DONE = "WayPoint already done";
	public static final String EVENT_RESULT_WAY_POINT_NOT_CHECKED_IN = "WayPoint not checked-in";
	public static final String EVENT_RESULT_WAY_POINT_IS_NOT_CURRENT = "WayPoint is not current";
	public static final String EVENT_RESULT_WAY_POINT_HAS_MANDATORY_ACTIONS = "WayPoint has mandatory actions";
	public static final String EVENT_RESULT_TASK_NOT_FOUND = "Task not found";
	public static final String EVENT_RESULT_TASK_NOT_ACCEPTED = "Task not accepted";
	public static final String EVENT_RESULT_AUTO_CHECK_IN_WHEN_IN_HOME = "Auto check-in when in home";
	public static final String EVENT_RESULT_TASK_NOT_STARTED = "Task not started";
	public static final String EVENT_RESULT_WAY_POINT_ALREADY_CHECKED_IN = "WayPoint already checked-in";
	public static final String EVENT_RESULT_SUCCESS = "Success";
	public static final String EVENT_RESULT_FAILED_UNKNOWN_REASON = "Failed";
	/**
	 * Aliases the Bluetooth Unavailable text, so both read "Unavailable" and share any change.
	 */
	public static final String CHARGING_STATE_UNAVAILABLE = BLUETOOTH_STATE_UNAVAILABLE;
	public static final String CHARGING_STATE_CHARGING_USB = "Charging - USB";
	public static final String CHARGING_STATE_CHARGING_AC = "Charging - AC";
	public static final String CHARGING_STATE_CHARGING_WIRELESS = "Charging - Wireless";
	public static final String CHARGING_STATE_CHARGING = "Charging";
	public static final String CHARGING_STATE_BATTERY_FULL = "Battery Full";
	public static final String CHARGING_STATE_DISCHARGING = "Discharging";
	public static final String CHARGING_STATE_NOT_CHARGING = "Not Charging";
	public static final String CHARGING_STATE_UNKNOWN = UNKNOWN;
	public static final String CHARGING_STATE_UNDETERMINED = "Undetermined";
	/**
	 * These six words form the last three comma-separated parts of a network label.
	 */
	public static final String NETWORK_STATE_HAS_INTERNET = "internet";
	public static final String NETWORK_STATE_NO_INTERNET = "no internet";
	public static final String NETWORK_STATE_FAST = "fast";
	public static final String NETWORK_STATE_SLOW = "slow";
	public static final String NETWORK_STATE_METERED = "metered";
	public static final String NETWORK_STATE_NOT_METERED = "not metered";
	/**
	 * Appended after a hyphen to an activity name when the car Bluetooth code is 1 or 2.
	 */
	public static final String ACTIVITY_IN_CAR = "In car";
	public static final String ACTIVITY_NOT_IN_CAR = "Not in car";
	public static final String WIFI_RANGE_STATE_NOT_IN_RANGE =
			"Not in region";
	public static final String WIFI_RANGE_STATE_ALL_SCAN_RESULTS_ARE_NOT_IDENTIFIED_WITH_PLACE =
			"Not in region, all networks unknown";
	public static final String WIFI_RANGE_STATE_NO_AVAILABLE_SCANS =
			"Not in region, no device scans available";
	public static final String WIFI_RANGE_STATE_SCANNING_UNAVAILABLE =
			"Not in region, scanning unavailable";
	public static final String WIFI_RANGE_STATE_ALL_SCAN_RESULTS_OUTDATED =
			"Not in region, scans outdated";
	public static final String WIFI_RANGE_STATE_MATCHING_NETWORKS_NOT_FOUND =
			"Not in region, no place networks";
	public static final String WIFI_RANGE_STATE_NOT_IN_RANGE_NOT_ENOUGH_MATCHING_NETWORK_FOUND_IN_RANGE =
			"Near region, not enough networks found";
	public static final String WIFI_RANGE_STATE_NOT_IN_RANGE_MATCHING_NETWORK_FOUND_IN_RANGE_HAS_DIFFERENT_LEVEL =
			"Near region, networks found with different levels";
	public static final String WIFI_RANGE_STATE_IN_REGION =
			"In-Region";
	public static final String WIFI_RANGE_STATE_MATCHING_NETWORKS_FOUND_IN_RANGE =
			"In-Region by matched networks";
	public static final String WIFI_RANGE_STATE_IN_RANGE_MATCHING_CONNECTED_NETWORK_FOUND =
			"In-Region by connected network";
	public static final String WIFI_RANGE_STATE_UNKNOWN =
			UNKNOWN;

	/**
	 * Maps trigger codes 0 to 10 to fixed names, for example 1 to Geofence and 9 to Charger
	 * connection. Any other code, including a negative one, gives Unknown.
	 */
	public static String getTriggerName(int triggerActionType) {
		switch (triggerActionType) {
		case 1:
			return TRIGGER_NAME_GEOFENCE;
		case 2:
			return TRIGGER_NAME_SUGGESTED_NOTIFICATION_ACCEPTED;
		case 0:
			return TRIGGER_NAME_USER_ACTION;
		case 3:
			return TRIGGER_NAME_REMOTE;
		case 5:
			return TRIGGER_NAME_SERVER_CORRECTION;
		case 4:
			return TRIGGER_NAME_LOCATION_VERIFICATION;
		case 6:
			return TRIGGER_NAME_ACTIVITY_CHANGE;
		case 7:
			return TRIGGER_NAME_TASK_LIST_REFRESH;
		case 8:
			return TRIGGER_NAME_CAR_BLUETOOTH_CONNECTION;
		case 9:
			return TRIGGER_NAME_CHARGER_CONNECTION;
		case 10:
			return TRIGGER_NAME_LOCATION_CHANGE;
		default:
			return TRIGGER_NAME_UNKNOWN;
		}
	}

	/**
	 * Ignores the caller's state and queries the default adapter on each call. getDefaultAdapter
	 * returns null on a device without Bluetooth, which yields the No Bluetooth Adapter label
	 * instead of On or Off.
	 */
	public static String getBluetoothConnectionStateName() {
		BluetoothAdapter manager = BluetoothAdapter.getDefaultAdapter();
		if (manager == null) {
			return BLUETOOTH_STATE_NO_BLUETOOTH_ADAPTER;
		}
		return manager.isEnabled() ? BLUETOOTH_STATE_ON : BLUETOOTH_STATE_OFF;
	}

	/**
	 * Code 1 is Connected, 2 is Disconnected and 0 is Unavailable; every other value falls through
	 * the switch to Unknown.
	 */
	public static String getHeadsetStateName(int carBTConnectionStatus) {
		switch (carBTConnectionStatus) {
			case 1:
				return BLUETOOTH_STATE_CONNECTED;
			case 2:
				return BLUETOOTH_STATE_DISCONNECTED;
			case 0:
				return BLUETOOTH_STATE_UNAVAILABLE;
		}
		return BLUETOOTH_STATE_UNKNOWN;
	}

	/**
	 * Builds the activity label first, then adds a car suffix only for Bluetooth codes 1 and 2.
	 * For example, (3, 1) gives "Still-In car", (7, 2) gives "Walking-Not in car", and (4, 0)
	 * gives plain "Unknown" because neither code is mapped.
	 */
	public static String getActivityName(int activityTypeCode,
			int carBTConnectionStatusCode) {
		String name;
		switch (activityTypeCode) {
		case 0:
			name = ACTIVITY_NAME_IN_VEHICLE;
			break;
		case 3:
			name = ACTIVITY_NAME_STILL;
			break;
		case 2:
			name = ACTIVITY_NAME_ON_FOOT;
			break;
		case 8:
			name = ACTIVITY_NAME_RUNNING;
			break;
		case 1:
			name = ACTIVITY_NAME_ON_BICYCLE;
			break;
		case 5:
			name = ACTIVITY_NAME_TILTING;
			break;
		case 7:
			name = ACTIVITY_NAME_WALKING;
			break;
		default:
			name = ACTIVITY_NAME_UNKNOWN;
		}
		StringBuilder nameBuilder = new StringBuilder(name);
		switch (carBTConnectionStatusCode) {
		case 1:
			nameBuilder.append("-").append(ACTIVITY_IN_CAR);
			break;
		case 2:
			nameBuilder.append("-").append(ACTIVITY_NOT_IN_CAR);
			break;
		}
		return nameBuilder.toString();
	}

	@NonNull
	public static String getTransitionEventName(@NonNull TransitionData transitionData) {
		// Any transition that is not an exit is labelled Check-In.
		return transitionData.isExitTransition() ? EVENT_NAME_CHECK_OUT
				: EVENT_NAME_CHECK_IN;
	}

	/**
	 * The reason is read only when success is false. Reason 0 gives "Failed", 10 to 19 map to
	 * specific labels, and any other value is written into the text itself, for example 20 gives
	 * "Reason [20] is not mapped".
	 */
	public static String getEventResultName(boolean success, int reason) {
		String result = EVENT_RESULT_SUCCESS;
		if (!success) {
			// Zero is checked before the switch, so it never reaches the unmapped-reason text.
			if (reason == 0) {
				result = EVENT_RESULT_FAILED_UNKNOWN_REASON;
			} else {
				switch (reason) {
				case 10:
					result = EVENT_RESULT_WAY_POINT_NOT_FOUND;
					break;
				case 11:
					result = EVENT_RESULT_WAY_POINT_ALREADY_DONE;
					break;
				case 12:
					result = EVENT_RESULT_WAY_POINT_NOT_CHECKED_IN;
					break;
				case 19:
					result = EVENT_RESULT_WAY_POINT_ALREADY_CHECKED_IN;
					break;
				case 13:
					result = EVENT_RESULT_WAY_POINT_IS_NOT_CURRENT;
					break;
				case 14:
					result = EVENT_RESULT_WAY_POINT_HAS_MANDATORY_ACTIONS;
					break;
				case 15:
					result = EVENT_RESULT_TASK_NOT_FOUND;
					break;
				case 16:
					result = EVENT_RESULT_TASK_NOT_ACCEPTED;
					break;
				case 18:
					result = EVENT_RESULT_TASK_NOT_STARTED;
					break;
				case 17:
					result = EVENT_RESULT_AUTO_CHECK_IN_WHEN_IN_HOME;
					break;
				default:
					result = "Reason [" + reason + "] is not mapped";
				}
			}
		}
		return result;
	}

	public static String getChargingStateName(@Nullable ChargingState chargingState) {
		if (chargingState == null) {
			return CHARGING_STATE_UNAVAILABLE; // when charging state can not be provided
		}
		// Plug state takes precedence over the status code: a plugged device is always reported by
		// charger type, even if its status says full or unknown.
		if (chargingState.isPlugged()) {
			if (chargingState.getChargerType() == android.os.BatteryManager.BATTERY_PLUGGED_AC) {
				return CHARGING_STATE_CHARGING_AC;
			}
			if (chargingState.getChargerType() == android.os.BatteryManager.BATTERY_PLUGGED_USB) {
				return CHARGING_STATE_CHARGING_USB;
			}
			return CHARGING_STATE_CHARGING_WIRELESS; // any other charger type counts as wireless
		}
		// Reached only when unplugged. Standard BatteryManager statuses get their own labels, and
		// any other value becomes Undetermined, which is distinct from Unknown.
		switch (chargingState.getChargingStatusCode()) {
		case android.os.BatteryManager.BATTERY_STATUS_CHARGING:
			return CHARGING_STATE_CHARGING;
		case android.os.BatteryManager.BATTERY_STATUS_FULL:
			return CHARGING_STATE_BATTERY_FULL;
		case android.os.BatteryManager.BATTERY_STATUS_DISCHARGING:
			return CHARGING_STATE_DISCHARGING;
		case android.os.BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			return CHARGING_STATE_NOT_CHARGING;
		case android.os.BatteryManager.BATTERY_STATUS_UNKNOWN:
			return CHARGING_STATE_UNKNOWN;
		default:
			return CHARGING_STATE_UNDETERMINED;
		}
	}

	@NonNull
	public static String getNetworkStateName(@Nullable NetworkState state) {
		if (state == null) {
			return UNKNOWN;
		}
		NetworkState.ConnectionType connectionType = state.getConnectionType();
		// Compared directly before the switch, so the "Not connected" label never has flags
		// appended.
		if (NetworkState.ConnectionType.NOT_CONNECTED == connectionType) {
			return "Not connected";
		}
		StringBuilder nameBuilder = new StringBuilder();
		// Switches on the enum's declaration position, so reordering or inserting ConnectionType
		// constants changes these labels. Positions without a case below print "Unknown Network".
		switch (connectionType.ordinal()) {
		case 5:
			nameBuilder.append("Mobile");
			break;
		case 6:
			nameBuilder.append("Wifi");
			break;
		case 2:
			nameBuilder.append("2G");
			break;
		case 3:
			nameBuilder.append("3G");
			break;
		case 4:
			nameBuilder.append("4G");
			break;
		default:
			nameBuilder.append("Unknown Network");
		}
		// The flag order is fixed as internet, speed, then metering, separated by commas with no
		// spaces.
		nameBuilder.append(",");
		nameBuilder.append(state.hasInternetAccess() ? NETWORK_STATE_HAS_INTERNET : NETWORK_STATE_NO_INTERNET);
		nameBuilder.append(",");
		nameBuilder.append(state.isFastConnection() ? NETWORK_STATE_FAST : NETWORK_STATE_SLOW);
		nameBuilder.append(",");
		nameBuilder.append(state.isMeteredNetwork() ? NETWORK_STATE_METERED : NETWORK_STATE_NOT_METERED);
		return nameBuilder.toString();
	}

	@NonNull
	public static String getInWifiRangeName(@Nullable WifiDetection detection) {
		if (detection == null) {
			return WIFI_RANGE_STATE_SCANNING_UNAVAILABLE;
		}
		// Also keyed on the ordinal, so changes to the WifiDetection declaration order change
		// these labels. Position 2 and anything above 10 give Unknown.
		switch (detection.ordinal()) {
			case 0:
				return WIFI_RANGE_STATE_IN_RANGE_MATCHING_CONNECTED_NETWORK_FOUND;
			case 1:
				return WIFI_RANGE_STATE_MATCHING_NETWORKS_FOUND_IN_RANGE;
			case 3:
				return WIFI_RANGE_STATE_NOT_IN_RANGE_NOT_ENOUGH_MATCHING_NETWORK_FOUND_IN_RANGE;
			case 4:
				return WIFI_RANGE_STATE_NOT_IN_RANGE_MATCHING_NETWORK_FOUND_IN_RANGE_HAS_DIFFERENT_LEVEL;
			case 5:
				return WIFI_RANGE_STATE_ALL_SCAN_RESULTS_ARE_NOT_IDENTIFIED_WITH_PLACE;
			case 8:
				return WIFI_RANGE_STATE_ALL_SCAN_RESULTS_OUTDATED;
			case 7:
				return WIFI_RANGE_STATE_MATCHING_NETWORKS_NOT_FOUND;
			case 9:
				return WIFI_RANGE_STATE_SCANNING_UNAVAILABLE;
			case 10:
				return WIFI_RANGE_STATE_NO_AVAILABLE_SCANS;
			case 6:
				return WIFI_RANGE_STATE_NOT_IN_RANGE;
			default:
				return WIFI_RANGE_STATE_UNKNOWN;
		}
	}
}

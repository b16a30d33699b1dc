/*
 * Holds one analytics event as a name plus two parameter maps, one for text values and one for
 * numeric values, assembled through the nested Builder. Callers create a Builder, optionally
 * pre-filled with device state labels from TransitionEventTranslator, and add parameters with
 * chained put calls. Calling build then hands the Builder's own maps to the report without copying
 * them. The report exposes these values through getters and toString.
 */
package evlaria.reporting;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.annotation.KeepName;

import evlaria.connection.NetworkState;
import evlaria.controllers.monitored_objects.ChargingState;
import evlaria.location.reporting.TransitionDataProvider;
import evlaria.models.Merchant;
import evlaria.models.configuration.Configuration;
import evlaria.util.Utils;

import java.util.HashMap;
import java.util.Map;

@Keep
@KeepName
public class EventReport {

	@NonNull
	private final String eventName;
	@NonNull
	private final Map<String, String> stringValues;
	@NonNull
	private final Map<String, Number> numericValues;

	/**
	 * Stores the given maps by reference, so changes made to a Builder's maps after build also
	 * show up in reports it already produced.
	 */
	private EventReport(@NonNull String eventName,
			@NonNull Map<String, String> stringValues,
			@NonNull Map<String, Number> numericValues) {
		this.eventName = eventName;
		this.stringValues = stringValues;
		this.numericValues = numericValues;
	}

	@NonNull
	public String getEventName() {
		return eventName;
	}

	@NonNull
	public Map<String, String> getStringValues() {
		return stringValues;
	}

	@NonNull
	public Map<String, Number> getNumericValues() {
		return numericValues;
	}

	@Override
	public String toString() {
		return "EventReport{" +
				"eventName='" + eventName + '\'' +
				", stringValues=" + stringValues +
				", numericValues=" + numericValues +
				'}';
	}

	/**
	 * Keys are unique per map: putting a name twice in the same map replaces the earlier value.
	 * The same name can still exist once in each map, since text and numbers are stored
	 * separately.
	 */
	public static class Builder {

		public final Map<String, String> stringValues;
		public final Map<String, Number> numericValues;
		public final String eventName;

		public Builder(@NonNull String eventName) {
			this.eventName = eventName;
			this.stringValues = new HashMap<>();
			this.numericValues = new HashMap<>();
		}

		public Builder(@NonNull String eventName, TransitionDataProvider transitionDataProvider) {
			this(eventName,
					transitionDataProvider.getCurrentActivity(),
					transitionDataProvider.getCarBTConnectionState(),
					transitionDataProvider.getBatteryLevel(),
					transitionDataProvider.getChargingState(),
					transitionDataProvider.getNetworkState());
		}

		/**
		 * Fills six standard parameters from the given state codes. The car Bluetooth code feeds
		 * both the activity label (for example, activity 3 with code 1 gives "Still-In car") and
		 * the headset label. The Bluetooth State entry ignores the arguments and reads the device
		 * adapter at call time. Battery Level is the only numeric entry.
		 */
		public Builder(@NonNull String eventName,
				int currentActivity,
				int carBTConnectionState,
				int batteryLevel,
				@Nullable ChargingState chargingState,
				@Nullable NetworkState networkState) {
			this(eventName);
			put("Current Activity", TransitionEventTranslator.getActivityName(currentActivity,
					carBTConnectionState));
			put("Bluetooth State", TransitionEventTranslator.getBluetoothConnectionStateName());
			put("Battery Level", batteryLevel);
			put("Charger State", TransitionEventTranslator.getChargingStateName(chargingState));
			put("Network State", TransitionEventTranslator.getNetworkStateName(networkState));
			put("Car Headset Connection", TransitionEventTranslator.getHeadsetStateName(carBTConnectionState));
		}

		/**
		 * Booleans go to the text map as "true" or "false", not to the numeric map.
		 */
		public Builder put(@NonNull String paramName, boolean value) {
			stringValues.put(paramName, String.valueOf(value));
			return this;
		}

		public Builder put(@NonNull String paramName, @NonNull String value) {
			stringValues.put(paramName, value);
			return this;
		}

		public Builder put(@NonNull String paramName, int value) {
			numericValues.put(paramName, value);
			return this;
		}

		public Builder put(@NonNull String paramName, long value) {
			numericValues.put(paramName, value);
			return this;
		}

		public Builder put(@NonNull String paramName, float value) {
			numericValues.put(paramName, value);
			return this;
		}

		/**
		 * Stores the number as decimal text in the text map, so 42 becomes "42"; the numeric map
		 * never receives it.
		 */
		public Builder putAsString(@NonNull String paramName, int value) {
			stringValues.put(paramName, String.valueOf(value));
			return this;
		}

		public Builder putAsString(@NonNull String paramName, long value) {
			stringValues.put(paramName, String.valueOf(value));
			return this;
		}

		/**
		 * Does nothing when the context is null, so the call chain continues without a context.
		 */
		public Builder addVersionParam(@Nullable Context context) {
			if (context != null) {
				put("app version", Utils.getVersionName(context));
			}
			return this;
		}

		public Builder addInstallationAgeParam(@Nullable Context context) {
			if (context != null) {
				put("installation age(days)", Utils.getInstallationAgeInDays(context));
			}
			return this;
		}

		/**
		 * Adds the merchant id as text only when both the configuration and its merchant are
		 * present; otherwise the builder is returned unchanged.
		 */
		public Builder addMerchantId(@Nullable Configuration configuration) {
			if (configuration != null) {
				Merchant merchant = configuration.getMerchant();
				if (merchant != null) {
					putAsString("merchant id", merchant.getId());
				}
			}
			return this;
		}

		public EventReport build() {
			return new EventReport(eventName, stringValues, numericValues);
		}
	}
}

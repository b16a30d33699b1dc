/*
 * Holds one fired geofence with its region-detection alert data and the device state at handling
 * time, and exposes them to transition reporting through TransitionDataProvider. The constructor
 * fixes the geofence and the alert data. setDeviceState fills in activity, car Bluetooth state,
 * battery and network afterwards, and the getters fall back to unknown values when it was never
 * called. Enter or exit comes from the geofence and the location from the alert data.
 * addEventParams adds geofence and location fields to a report, which subclasses extend.
 */
package evlaria.location.geofence;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.NetworkState;
import evlaria.controllers.monitored_objects.BatteryState;
import evlaria.controllers.monitored_objects.ChargingState;
import evlaria.location.regiondetection.SmartAlertData;
import evlaria.location.reporting.TransitionDataProvider;
import evlaria.reporting.EventReport;
import evlaria.reporting.TransitionEventTranslator;
import evlaria.util.LocationUtil;

/**
 * A geofence that fired, with the alert data of the region detection. The device state is set by
 * whoever handles the transition (setDeviceState); until then it reads as unknown.
 */
public abstract class TransitionData implements TransitionDataProvider {

    /**
     * DetectedActivity.UNKNOWN.
     */
    public static final int ACTIVITY_UNKNOWN = 4;

    @NonNull
    public final BringgGeofence geofence;

    @NonNull
    public final SmartAlertData smartAlertData;

    private int currentActivity = ACTIVITY_UNKNOWN;

    /**
     * Defaults to 0, the car Bluetooth state meaning detection can't be relied on, until
     * setDeviceState runs.
     */
    private int carBTConnectionState;

    @Nullable
    private BatteryState batteryState;

    @Nullable
    private NetworkState networkState;

    public TransitionData(@NonNull BringgGeofence geofence, @NonNull SmartAlertData smartAlertData) {
        this.geofence = geofence;
        this.smartAlertData = smartAlertData;
    }

    /**
     * Overwrites all four values on each call. A null battery or network state makes the getters
     * below report that value as unknown.
     */
    public void setDeviceState(int currentActivity, int carBTConnectionState, @Nullable BatteryState batteryState,
                               @Nullable NetworkState networkState) {
        this.currentActivity = currentActivity;
        this.carBTConnectionState = carBTConnectionState;
        this.batteryState = batteryState;
        this.networkState = networkState;
    }

    public boolean isEnterTransition() {
        return geofence.isEnterTransition();
    }

    public boolean isExitTransition() {
        return geofence.isExitTransition();
    }

    @NonNull
    @Override
    public String getTransitionEventName() {
        // The translator is given this whole object rather than the geofence alone.
        return TransitionEventTranslator.getTransitionEventName(this);
    }

    @Nullable
    @Override
    public Location getLocation() {
        // Null when the alert data carries no location. addEventParams then leaves out accuracy
        // and distance.
        return smartAlertData.getLocation();
    }

    @Override
    public int getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public int getCarBTConnectionState() {
        return carBTConnectionState;
    }

    /**
     * -1 when the battery state is not known.
     */
    @Override
    public int getBatteryLevel() {
        // A battery state with level 57 gives 57. With no battery state set, the result is -1.
        return batteryState == null ? -1 : batteryState.getLevel();
    }

    @Nullable
    @Override
    public ChargingState getChargingState() {
        return batteryState == null ? null : batteryState.getChargingState();
    }

    @Nullable
    @Override
    public NetworkState getNetworkState() {
        return networkState;
    }

    @Override
    public void addEventParams(@NonNull EventReport.Builder eventBuilder) {
        eventBuilder.put("Trigger Type", geofence.getTriggerType());
        eventBuilder.put("Geofence Radius", geofence.getRadius());
        // Read once, so accuracy and distance come from the same location.
        Location location = getLocation();
        if (location != null) {
            eventBuilder.put("Location Accuracy", location.getAccuracy());
            eventBuilder.put("Distance From Geofence",
                    LocationUtil.distanceBetween(location, geofence.getLatitude(), geofence.getLongitude()));
        }
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{geofence=" + geofence + ", triggeredTs=" + smartAlertData.getTriggeredTs()
                + ", location=" + getLocation() + '}';
    }
}

package evlaria.location.reporting;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.NetworkState;
import evlaria.controllers.monitored_objects.ChargingState;
import evlaria.reporting.EventReport;

/**
 * What an analytics event about a geofence transition reports: its names, where the device was,
 * the device state at the time (codes as TransitionEventTranslator reads them), and its own
 * parameters.
 */
public interface TransitionDataProvider {

    @NonNull
    String getEventName();

    @NonNull
    String getTransitionEventName();

    boolean isHomeTransition();

    @Nullable
    Location getLocation();

    int getCurrentActivity();

    /**
     * 0 unavailable, 1 connected, 2 disconnected.
     */
    int getCarBTConnectionState();

    int getBatteryLevel();

    @Nullable
    ChargingState getChargingState();

    @Nullable
    NetworkState getNetworkState();

    void addEventParams(@NonNull EventReport.Builder eventBuilder);
}

/*
 * Immutable record of one home geofence transition that supplies the event name, transition name,
 * device context and report parameters through TransitionDataProvider. The battery getters read
 * through the BatteryState given at construction. addEventParams writes the trigger source and,
 * when present, the Wi-Fi detection details, then the beacon flag, and adds a home distance only
 * when neither the location nor the home coordinates are 0,0. The EVENT_NAME and transition name
 * constants are plain strings that end up in reports.
 */
package evlaria.location.geofence;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.NetworkState;
import evlaria.controllers.monitored_objects.BatteryState;
import evlaria.controllers.monitored_objects.ChargingState;
import evlaria.location.reporting.TransitionDataProvider;
import evlaria.location.wifi.WifiDetectionResult;
import evlaria.models.Home;
import evlaria.reporting.EventReport;
import evlaria.reporting.TransitionEventTranslator;
import evlaria.util.LocationUtil;

public class HomeTransitionData implements TransitionDataProvider {

    /**
     * Fixed event name returned for every instance, whatever the transition name is.
     */
    public static final String EVENT_NAME = "Home Geofence";

    /**
     * Candidate values for transitionName; the constructor accepts any string, so these are not
     * enforced.
     */
    public static final String TRANSITION_EVENT_NAME_GOT_HOME = "Got home";

    public static final String TRANSITION_EVENT_NAME_LEFT_HOME = "Left home";

    public static final String TRANSITION_EVENT_NAME_LEFT_BEACON_HOME = "Left Beacon Enabled Home";

    public static final String TRANSITION_EVENT_NAME_GOT_HOME_BY_BEACON = "Got Home By Beacon";

    /**
     * Returned as the transition event name; it is one of the constants above when callers use
     * them.
     */
    @NonNull
    public final String transitionName;

    /**
     * Written to the report under "Triggered By".
     */
    @NonNull
    public final String source;

    /**
     * Raw activity value, returned unchanged by getCurrentActivity.
     */
    public final int activity;

    /**
     * Raw car Bluetooth state, returned unchanged by getCarBTConnectionState.
     */
    public final int carBtConnection;

    @NonNull
    public final BatteryState batteryState;

    @NonNull
    public final NetworkState networkState;

    /**
     * When null, the report contains no Wi-Fi keys at all.
     */
    @Nullable
    public final WifiDetectionResult wifiDetectionResult;

    /**
     * Null or 0,0 suppresses the home distance in the report.
     */
    @Nullable
    public final Location location;

    @NonNull
    public final Home home;


    /**
     * Only stores its arguments; the annotations are its only checks against null.
     */
    public HomeTransitionData(@NonNull Home home, @NonNull String transitionName, @NonNull String source, @Nullable Location location,
                              int activity, int carBtConnection, @NonNull BatteryState batteryState,
                              @NonNull NetworkState networkState, @Nullable WifiDetectionResult wifiDetectionResult) {
        this.transitionName = transitionName;
        this.source = source;
        this.location = location;
        this.activity = activity;
        this.carBtConnection = carBtConnection;
        this.batteryState = batteryState;
        this.networkState = networkState;
        this.wifiDetectionResult = wifiDetectionResult;
        this.home = home;
    }

    @NonNull
    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @NonNull
    @Override
    public String getTransitionEventName() {
        return transitionName;
    }

    @Override
    public boolean isHomeTransition() {
        return true;
    }

    @Nullable
    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public int getCurrentActivity() {
        return activity;
    }

    @Override
    public int getCarBTConnectionState() {
        return carBtConnection;
    }

    @Override
    public int getBatteryLevel() {
        // Read from batteryState on each call rather than stored as a number.
        return batteryState.getLevel();
    }

    @Nullable
    @Override
    public ChargingState getChargingState() {
        return batteryState.getChargingState();
    }

    @NonNull
    @Override
    public NetworkState getNetworkState() {
        return networkState;
    }

    @Override
    public void addEventParams(@NonNull EventReport.Builder eventBuilder) {
        // The source is written first and is always present.
        eventBuilder.put("Triggered By", source);
        if (wifiDetectionResult != null) {
            eventBuilder.put("Wifi Range", TransitionEventTranslator.getInWifiRangeName(wifiDetectionResult.getResult()));
            // A count of zero is left out of the report, so the key appears only when some network
            // matched.
            int matchingNetworksCount = wifiDetectionResult.getPlaceMatchingNetworks().size();
            if (matchingNetworksCount != 0) {
                eventBuilder.put("Matching Wifi networks", matchingNetworksCount);
            }
            Long lastDeviceScanTs = wifiDetectionResult.getLastDeviceScanTs();
            if (lastDeviceScanTs != null) {
                // Milliseconds between now and the last device scan; a scan at 1000 read at 4000
                // gives 3000.
                eventBuilder.put("Last Wifi scan time diff", System.currentTimeMillis() - lastDeviceScanTs);
            }
        }
        // The beacon flag is written before the location checks, so it is present even when no
        // distance follows.
        eventBuilder.put("Beacon Config Enabled", home.isBeaconEnabled());
        // A location at exactly 0,0 is treated as unknown, so no distance is computed from it.
        if (location == null || (location.getLatitude() == 0 && location.getLongitude() == 0)) {
            return;
        }
        double lat = home.getLat();
        double lng = home.getLng();
        // Home coordinates of 0,0 are treated as unset and also suppress the distance.
        if (lat == 0 && lng == 0) {
            return;
        }
        eventBuilder.put("Location-Home Distance", LocationUtil.distanceBetween(location, lat, lng));
    }


}

/*
 * Adds home-specific details to the report built by TransitionData for a home geofence transition.
 * The report always includes the geofence state, using "Unknown" when the state is null. When a
 * home is present, it also includes whether the beacon config is enabled and, if both the alert
 * location and the home coordinates are non-zero, the distance between them.
 */
package evlaria.location.geofence;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.location.home.HomeGeofenceState;
import evlaria.location.regiondetection.SmartAlertData;
import evlaria.models.Home;
import evlaria.reporting.EventReport;
import evlaria.util.LocationUtil;

public class HomeEventTransitionData extends TransitionData {

    public static final String REPORT_VALUE_HOME_GEOFENCE_STATE_UNKNOWN = "Unknown";

    @Nullable
    public final HomeGeofenceState geofenceState;

    @Nullable
    public final Home home;

    /**
     * The home and the state may be null; the geofence and alert data go to the base class, which
     * supplies the smartAlertData used below.
     */
    public HomeEventTransitionData(@Nullable Home home, @NonNull HomeGeofence geofence, @NonNull SmartAlertData smartAlertData, @Nullable HomeGeofenceState geofenceState) {
        super(geofence, smartAlertData);
        this.geofenceState = geofenceState;
        this.home = home;
    }

    @NonNull
    @Override
    public String getEventName() {
        return "Home Events";
    }

    @Override
    public boolean isHomeTransition() {
        return true;
    }

    @Override
    public void addEventParams(@NonNull EventReport.Builder eventBuilder) {
        // Base parameters go in first, so any key written here with the same name takes the later
        // value.
        super.addEventParams(eventBuilder);
        String geofenceState = this.geofenceState == null ? REPORT_VALUE_HOME_GEOFENCE_STATE_UNKNOWN : this.geofenceState.name();
        eventBuilder.put("Geofence State", geofenceState);
        if (home != null) {
            eventBuilder.put("Beacon Config Enabled", home.isBeaconEnabled());
            Location location = smartAlertData.getLocation();
            // A point at exactly 0,0 is treated as no location; in that case the distance is
            // skipped, but the beacon flag has already been added.
            if (location == null || (location.getLatitude() == 0 && location.getLongitude() == 0)) {
                return;
            }
            double lat = home.getLat();
            double lng = home.getLng();
            // Home coordinates of 0,0 are treated as unset, so no distance is computed.
            if (lat == 0 && lng == 0) {
                return;
            }
            eventBuilder.put("Location-Home Distance", LocationUtil.distanceBetween(location, lat, lng));
        }
    }
}

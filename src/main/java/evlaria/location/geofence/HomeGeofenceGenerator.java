/*
 * Builds HomeGeofence objects from the configured home list, giving each valid home an enter
 * geofence and an exit geofence, plus a second enter and exit pair when beacons are enabled. The
 * check-in and check-out radii come from the configuration. For homes with a polygon, each radius
 * is raised to the polygon radius, and the Home object itself is changed so that its coordinates
 * become the polygon centroid and its safe polygon radius is set. Homes that fail isValid after
 * this step produce nothing.
 */
package evlaria.location.geofence;

import androidx.annotation.NonNull;

import com.google.android.gms.location.Geofence;

import evlaria.configuration.GeofenceConfiguration;
import evlaria.models.Home;
import evlaria.models.Polygon;
import evlaria.providers.ConfigProvider;
import evlaria.util.PolygonUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeGeofenceGenerator {

    public ConfigProvider configProvider;

    public HomeGeofenceGenerator(ConfigProvider configProvider) {
        this.configProvider = configProvider;
    }

    @NonNull
    public List<HomeGeofence> getGeofences() {
        HomeGeofence geofence;
        List<Home> homeList = configProvider.getConfiguration().getHomeList();
        // Sized for two geofences per home, which is the non-beacon case; beacon homes make the
        // list grow past this.
        List<HomeGeofence> result = new ArrayList<>(homeList.size() * 2);
        List<HomeGeofence> homeGeofenceList;

        for (Home home : homeList) {

            geofence = null;

            // The configuration is read again for each home, so the radii start from the
            // configured values and are not carried over from the previous home.
            GeofenceConfiguration configuration = configProvider.getConfiguration();
            int checkInRadius = configuration.getHomeCheckInRadius();
            int checkOutRadius = configuration.getHomeCheckoutRadius();

            if (home.isPolygonEnabled()) {
                List polygonList = home.getPolygonList();
                Polygon polygon;
                // Only the first entry of the polygon list is used; an empty list, or an empty
                // first entry, means no polygon and the configured radii stay in place.
                if (polygonList.isEmpty() || ((List) polygonList.get(0)).isEmpty()) {
                    polygon = null;
                } else {
                    polygon = PolygonUtils.createPolygonAroundCenter((List) polygonList.get(0), home.getLat(), home.getLng());
                    // A centroid needs exactly two values, latitude then longitude; any other
                    // length discards the polygon.
                    if (polygon.centroid.length != 2) {
                        polygon = null;
                    }
                }

                if (polygon != null) {
                    int radius = polygon.radius;
                    // Each radius becomes the larger of itself and the polygon radius. For
                    // example, a configured check-in of 100 and check-out of 300 with a polygon
                    // radius of 250 give 250 and 300.
                    checkInRadius = radius > checkInRadius ? radius : checkInRadius;
                    checkOutRadius = radius > checkOutRadius ? radius : checkOutRadius;
                    // Half again the polygon radius, truncated to an int; a radius of 250 gives
                    // 375.
                    int safePolygonRadius = (int) (1.5f * radius);
                    home.setSafePolygonRadius(safePolygonRadius);
                    home.setLat(polygon.centroid[0]);
                    home.setLng(polygon.centroid[1]);
                }
            }

            // Read after the possible centroid update, so the geofences are centred on the polygon
            // when one is used.
            double lat = home.getLat();
            double lng = home.getLng();

            // Validity is checked after the polygon step, so it applies to the updated
            // coordinates.
            if (home.isValid()) {
                boolean isBeaconEnabled = home.isBeaconEnabled();
                int size;
                if (isBeaconEnabled) {
                    size = 4;
                } else {
                    size = 2;
                }
                homeGeofenceList = new ArrayList<>(size);
                long homeId = home.getId();
                // Ids embed the home id, so home 7 gives "home_enter_7" and "home_exit_7"; the
                // beacon pair becomes "home-for-beacon_enter_7" and "home-for-beacon_exit_7".
                geofence = createGeofence("home_enter_" + homeId, homeId, lat, lng, checkInRadius,
                        Geofence.GEOFENCE_TRANSITION_ENTER);
                homeGeofenceList.add(geofence);

                geofence = createGeofence("home_exit_" + homeId, homeId, lat, lng, checkOutRadius,
                        Geofence.GEOFENCE_TRANSITION_EXIT);
                homeGeofenceList.add(geofence);

                if (isBeaconEnabled) {
                    int geofenceRadiusForBeacon = home.getBeaconConfig().getSafeGeofenceRadiusForBeacon();

                    geofence = createGeofence("home-for-beacon_enter_" + homeId, homeId, lat, lng,
                            geofenceRadiusForBeacon, Geofence.GEOFENCE_TRANSITION_ENTER);
                    homeGeofenceList.add(geofence);

                    // The beacon exit ring is 100 larger than the beacon enter ring, so a beacon
                    // radius of 150 gives an exit radius of 250.
                    int safeCheckoutRadius = geofenceRadiusForBeacon + 100;

                    geofence = createGeofence("home-for-beacon_exit_" + homeId, homeId, lat, lng,
                            safeCheckoutRadius, Geofence.GEOFENCE_TRANSITION_EXIT);
                    homeGeofenceList.add(geofence);
                }
            } else {
                homeGeofenceList = null;
            }
            if (homeGeofenceList != null) {
                result.addAll(homeGeofenceList);
            }
        }
        return result;
    }

    /**
     * Thin factory that widens the int radius to float and passes the transition type through
     * unchanged.
     */
    public static HomeGeofence createGeofence(String id, long homeId, double lat, double lng,
                                              float radius, int transitionType) {
        return new HomeGeofence(homeId, id, lat, lng, radius, transitionType);
    }

}

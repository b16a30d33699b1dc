/*
 * Describes a home location from server JSON: a centre point, optional polygon areas, a beacon
 * configuration and a Wi-Fi detection configuration. isPolygonEnabled and isBeaconEnabled tell
 * which detection sources apply, and hasBeaconId checks a scanned beacon id against the configured
 * list. The safe polygon radius is not read from JSON and stays 0 until its setter is called.
 */
package evlaria.models;

import androidx.annotation.NonNull;

import evlaria.util.LocationUtil;
import evlaria.util.PolygonUtils;

import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Home {
    private long id;
    private double lat;
    private double lng;
    @NonNull
    private BeaconConfig beaconConfig;
    private List<List<Coordinates>> polygonList;
    private int safePolygonRadius;
    @NonNull
    private final HomeWifiDetectionConfig homeWifiDetectionConfig;

    public static final String PARAM_NAME_WIFI_DETECTION_CONFIG = "wifi_detection_config";

    /**
     * getLong makes a missing or non-numeric id throw JSONException. A missing or JSON null lat or
     * lng reads as the string "null" and becomes 0. The beacon and Wi-Fi configs receive null when
     * their keys are absent.
     */
    public Home(@NonNull JSONObject jsonObject) throws JSONException {
        this(
                jsonObject.getLong("id"),
                jsonObject.optString("lat", JSONObject.NULL.toString()).equals(JSONObject.NULL.toString())
                        ? 0
                        : jsonObject.optDouble("lat", 0),
                jsonObject.optString("lng", JSONObject.NULL.toString()).equals(JSONObject.NULL.toString())
                        ? 0
                        : jsonObject.optDouble("lng", 0),
                PolygonUtils.generatePolygonList(jsonObject.optJSONArray("home_area")),
                new BeaconConfig(jsonObject.optJSONObject("beacon_config")),
                new HomeWifiDetectionConfig(jsonObject.optJSONObject(PARAM_NAME_WIFI_DETECTION_CONFIG))
        );
    }

    /**
     * Stores the given polygon list reference as is; safePolygonRadius is left at 0.
     */
    public Home(long id, double lat, double lng, List<List<Coordinates>> polygonList, @NonNull BeaconConfig beaconConfig, @NonNull HomeWifiDetectionConfig homeWifiDetectionConfig) {
        this.id = id;
        this.lat = lat;
        this.lng = lng;
        this.polygonList = polygonList;
        this.beaconConfig = beaconConfig;
        this.homeWifiDetectionConfig = homeWifiDetectionConfig;
    }

    /**
     * 如果沒有有效的lat && lng的話就不算valid。
     */
    public boolean isValid() {
        // Checks each coordinate through LocationUtil; a home built from JSON without lat or lng
        // holds 0 for both.
        return LocationUtil.isValidCoordinate(lat) && LocationUtil.isValidCoordinate(lng);
    }

    public long getId() {
        return id;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public List<List<Coordinates>> getPolygonList() {
        return polygonList;
    }

    @NonNull
    public BeaconConfig getBeaconConfig() {
        return beaconConfig;
    }

    public boolean isPolygonEnabled() {
        return polygonList != null && !polygonList.isEmpty();
    }

    public boolean isBeaconEnabled() {
        return beaconConfig.isEnabled();
    }

    public void setSafePolygonRadius(int safePolygonRadius) {
        this.safePolygonRadius = safePolygonRadius;
    }

    public int getSafePolygonRadius() {
        return safePolygonRadius;
    }

    @NonNull
    public HomeWifiDetectionConfig getHomeWifiDetectionConfig() {
        return homeWifiDetectionConfig;
    }

    /**
     * Matches case-insensitively, for example "ab12" matches "AB12". Returns false whenever
     * beacons are disabled, whatever ids are configured.
     */
    public boolean hasBeaconId(@NonNull String beaconId) {
        if (isBeaconEnabled()) {
            for (String backendBeaconId : getBeaconConfig().getBeaconIds()) {
                if (beaconId.equalsIgnoreCase(backendBeaconId)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Home home = (Home) o;

        if (id != home.id) return false;
        if (Double.compare(home.lat, lat) != 0) return false;
        if (Double.compare(home.lng, lng) != 0) return false;

        // Polygons compare as an unordered collection: the sizes must be equal and every polygon
        // of the other home must appear in this one. Each polygon is compared with List.equals
        // over Coordinates.equals.
        if (polygonList != null) {
            if (home.polygonList == null || polygonList.size() != home.polygonList.size()) {
                return false;
            }

            if (!polygonList.containsAll(home.polygonList)) {
                return false;
            }
        } else if (home.polygonList != null) {
            return false;
        }

        // Equality ends with the beacon config; the Wi-Fi config and the safe polygon radius take
        // no part.
        return Objects.equals(beaconConfig, home.beaconConfig);
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = (int) (id ^ (id >>> 32));
        temp = Double.doubleToLongBits(lat);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lng);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        // Only the polygon count, which equals() requires to match whatever the order.
        result = 31 * result + (polygonList != null ? polygonList.size() : 0);
        result = 31 * result + beaconConfig.hashCode();
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "Home{" +
                "id=" + id +
                ", lat=" + lat +
                ", lng=" + lng +
                '}';
    }
}

/*
 * Parses a home's beacon settings from a JSON object into an unchangeable value: whether beacons
 * are enabled, the beacon ids, and the radius around the home for beacon scanning. Missing keys
 * take defaults. equals and hashCode compare all three values, so two parses of the same settings
 * match.
 */
package evlaria.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The beacons that mark a home. A null object gives a disabled config with no beacon ids.
 */
public class BeaconConfig {
    public static final int DEFAULT_SAFE_GEOFENCE_RADIUS_FOR_BEACON = 150;

    private final boolean enabled;
    @NonNull
    private final List<String> beaconIds;
    private final int safeGeofenceRadiusForBeacon;

    public BeaconConfig(@Nullable JSONObject json) {
        // A null object is parsed as an empty one, so every field takes its default: disabled,
        // radius 150 and no ids.
        if (json == null) {
            json = new JSONObject();
        }
        enabled = json.optBoolean("enabled", false);
        safeGeofenceRadiusForBeacon = json.optInt("safe_geofence_radius", DEFAULT_SAFE_GEOFENCE_RADIUS_FOR_BEACON);
        List<String> ids = new ArrayList<>();
        JSONArray jsonIds = json.optJSONArray("beacon_ids");
        if (jsonIds != null) {
            for (int i = 0; i < jsonIds.length(); i++) {
                String id = jsonIds.optString(i);
                // Empty ids are dropped, while order and duplicates stay as in the array.
                if (!id.isEmpty()) {
                    ids.add(id);
                }
            }
        }
        // The list is wrapped as unmodifiable, so getBeaconIds can return it directly without
        // callers being able to change it.
        beaconIds = Collections.unmodifiableList(ids);
    }

    public boolean isEnabled() {
        return enabled;
    }

    @NonNull
    public List<String> getBeaconIds() {
        return beaconIds;
    }

    /**
     * Radius in meters of the geofence around the home within which beacons are scanned for.
     */
    public int getSafeGeofenceRadiusForBeacon() {
        return safeGeofenceRadiusForBeacon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BeaconConfig that = (BeaconConfig) o;
        // Id lists are compared in order, so the same ids in another order are not equal.
        return enabled == that.enabled
                && safeGeofenceRadiusForBeacon == that.safeGeofenceRadiusForBeacon
                && beaconIds.equals(that.beaconIds);
    }

    @Override
    public int hashCode() {
        // For example, enabled with no ids and radius 150 gives 31 * (31 * 1 + 1) + 150 = 1142.
        int result = enabled ? 1 : 0;
        result = 31 * result + beaconIds.hashCode();
        result = 31 * result + safeGeofenceRadiusForBeacon;
        return result;
    }
}

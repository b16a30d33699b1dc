package evlaria.location.geofence;

import androidx.annotation.Nullable;

/**
 * Told when the geofencing client fails: code 1 adding geofences, 2 removing some, 3 removing all.
 */
public interface GeofenceErrorCallback {

    void onError(int errorCode, @Nullable String message);
}

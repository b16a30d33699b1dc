package evlaria.location.geofence;

import androidx.annotation.NonNull;

/**
 * Receives what GeofenceTransitionsIntentService gets from Play services: the request id of each
 * geofence that fired (enter or exit), or an error text.
 */
public interface GeofenceReceiver {

    void onGeofence(@NonNull String requestId);

    void onGeofenceError(@NonNull String errorMessage);
}

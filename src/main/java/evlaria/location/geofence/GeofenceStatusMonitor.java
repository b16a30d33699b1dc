/*
 * Callbacks through which GeofenceRequestManager reports geofences added, removed by id, or all
 * cleared.
 */
package evlaria.location.geofence;

import androidx.annotation.NonNull;

public interface GeofenceStatusMonitor {

    void onGeofenceAdded(@NonNull BringgGeofence geofence);

    void onGeofenceRemoved(@NonNull String id);

    void onGeofencesCleared();

}

/*
 * Contract for task geofence handling: it looks up a timeline and registers an executor by id, and
 * receives a call once a task geofence event has been handled for a waypoint.
 */
package evlaria.location.geofence;

import androidx.annotation.NonNull;

import evlaria.location.regiondetection.SmartAlertData;

public interface TaskGeofenceEventCallback {

    /**
     * Must return a non-null timeline for any id passed in.
     */
    @NonNull GeofenceTimeline getGeofenceTimeline(long id);

    void addTaskGeofenceEventExecutor(long id, @NonNull TaskGeofenceEventExecutor executor);

    void onGeofenceHandled(@NonNull TaskGeofence geofence, long wayPointId, @NonNull SmartAlertData alertData);

}

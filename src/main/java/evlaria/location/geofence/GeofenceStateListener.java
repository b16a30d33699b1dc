/*
 * Contract for the component that consumes waypoint geofence transitions: it takes a waypoint
 * event listener and an optional event reporter, and receives enter, exit and alert-available
 * calls carrying WayPointTransitionData.
 */
package evlaria.location.geofence;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.controllers.geofence.WaypointGeofenceEventListener;
import evlaria.reporting.EventReporter;

public interface GeofenceStateListener {

    void registerTaskHandsFreeEventListener(@NonNull WaypointGeofenceEventListener listener);

    void setEventReporter(@Nullable EventReporter eventReporter);

    void onEnterTransition(@NonNull WayPointTransitionData transitionData);

    void onExitTransition(@NonNull WayPointTransitionData transitionData);

    void onTransitionAlertAvailable(@NonNull WayPointTransitionData transitionData);

}

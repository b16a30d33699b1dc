package evlaria.location.geofence;

import androidx.annotation.NonNull;

import evlaria.location.regiondetection.SmartAlertData;
import evlaria.reporting.EventReport;
import evlaria.reporting.TransitionEventTranslator;

/**
 * A task geofence transition for one waypoint. latitude and longitude are where the waypoint was
 * when its geofence was made, so a waypoint that moved since can be told apart.
 * Trigger action types are TransitionEventTranslator's codes: 1 for a geofence, 10 for a GPS
 * location check; the current one changes when another trigger takes the transition over.
 */
public class WayPointTransitionData extends TransitionData {

    public static final int TRIGGER_ACTION_TYPE_GEOFENCE = 1;
    public static final int TRIGGER_ACTION_TYPE_LOCATION_CHANGE = 10;

    public final long taskId;
    public final long waypointId;
    public final double latitude;
    public final double longitude;
    public final long triggeredTs;
    public final int originalTriggerActionType;
    public int currentTriggerActionType;
    /**
     * Milliseconds from the trigger to this transition being made.
     */
    public final long totalAlgorithmRun;

    public WayPointTransitionData(@NonNull TaskGeofence geofence, @NonNull SmartAlertData smartAlertData) {
        super(geofence, smartAlertData);
        this.taskId = geofence.getTaskId();
        this.waypointId = geofence.getWayPointId();
        this.latitude = geofence.getLatitude();
        this.longitude = geofence.getLongitude();
        this.triggeredTs = smartAlertData.getTriggeredTs();
        this.originalTriggerActionType = "gps".equals(geofence.getTriggerType())
                ? TRIGGER_ACTION_TYPE_LOCATION_CHANGE : TRIGGER_ACTION_TYPE_GEOFENCE;
        this.currentTriggerActionType = originalTriggerActionType;
        this.totalAlgorithmRun = System.currentTimeMillis() - triggeredTs;
    }

    @NonNull
    @Override
    public String getEventName() {
        return "Waypoint Geofence";
    }

    @Override
    public boolean isHomeTransition() {
        return false;
    }

    @Override
    public void addEventParams(@NonNull EventReport.Builder eventBuilder) {
        super.addEventParams(eventBuilder);
        eventBuilder.putAsString("Task Id", taskId);
        eventBuilder.putAsString("Waypoint Id", waypointId);
        eventBuilder.put("Triggered By", TransitionEventTranslator.getTriggerName(currentTriggerActionType));
        eventBuilder.put("Algorithm Run Millis", totalAlgorithmRun);
    }
}

package evlaria.analytics.events

import com.google.gson.JsonObject
import evlaria.analytics.TaskEvent
import evlaria.location.geofence.GeofenceTimeline
import evlaria.models.configuration.Configuration

/**
 * How a waypoint arrive or leave came about: the action taken ([actionType]) and, added by
 * [addExtraProperties], the geofence transition that led to it and the geofence settings.
 */
class GeofenceTimelineEvent(
    taskId: Long,
    val wayPointId: Long,
    val actionType: Int,
    timestamp: Long
) : TaskEvent(taskId, EVENT_NAME, timestamp) {

    val extras = JsonObject()

    /**
     * [type] is the caller's kind of transition, [distanceToWayPoint] the device's distance from
     * the waypoint when the action was taken; timeline values of -1 are not set.
     */
    fun addExtraProperties(type: Int, geofenceTimeline: GeofenceTimeline, distanceToWayPoint: Float, configuration: Configuration) {
        extras.addProperty("type", type)
        extras.addProperty("distance_to_way_point", distanceToWayPoint)
        extras.addProperty("smart_alert_triggered_ts", geofenceTimeline.getSmartAlertTriggeredTs())
        extras.addProperty("geofence_handled_ts", geofenceTimeline.handledTs)
        extras.addProperty("current_trigger_action_type", geofenceTimeline.getCurrentTriggerActionType())
        extras.addProperty("original_trigger_action_type", geofenceTimeline.getOriginalTriggerActionType())
        extras.addProperty("total_algorithm_run", geofenceTimeline.getTotalAlgorithmRun())
        extras.addProperty("check_in_radius", configuration.checkInGeofenceRadius)
        extras.addProperty("checkout_radius", configuration.checkoutGeofenceRadius)
        extras.addProperty("use_smart_alerts", configuration.useSmartAlerts())
    }

    override fun toJson(): JsonObject = super.toJson().apply {
        addProperty("way_point_id", wayPointId)
        addProperty("action_type", actionType)
        add("extras", extras)
    }

    companion object {
        const val EVENT_NAME = "geofence_timeline"
    }
}

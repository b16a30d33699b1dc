/*
 * Turns a geofence timeline into an analytics event and hands it to the analytics controller. The
 * reporter rejects timelines whose task or way point id is -1. Otherwise it stamps the event with
 * the current wall-clock time and lets the event attach extra properties from the type, timeline,
 * distance and current configuration before reporting it.
 */
package evlaria.reporting

import evlaria.analytics.events.GeofenceTimelineEvent
import evlaria.controllers.AnalyticsController
import evlaria.location.geofence.GeofenceTimeline
import evlaria.logging.BringgLog
import evlaria.models.configuration.Configuration
import evlaria.providers.ConfigProvider

class GeofenceTimelineEventReporter(val analyticsController: AnalyticsController,
                                    val configProvider: ConfigProvider) : HandsFreeReporter {

    companion object {
        const val TAG = "GeofenceTimelineEventReporter"
    }

    override fun reportGeofenceTimeline(geofenceTimeline: GeofenceTimeline, type: Int, actionType: Int, distanceToWayPoint: Float) {
        val taskId: Long = geofenceTimeline.taskId
        val wayPointId: Long = geofenceTimeline.wayPointId
        // A -1 in either id stops the report: only an error is logged, and nothing reaches the
        // analytics controller.
        if (taskId == -1L || wayPointId == -1L) {
            BringgLog.error(TAG, "failed to report GeofenceTimeline event - taskId=$taskId, wayPointId=$wayPointId")
            return
        }

        val geofenceTimelineEvent = GeofenceTimelineEvent(geofenceTimeline.taskId, geofenceTimeline.wayPointId,
                actionType, System.currentTimeMillis())
        val configuration: Configuration = configProvider.configuration
        geofenceTimelineEvent.addExtraProperties(type, geofenceTimeline, distanceToWayPoint, configuration)
        analyticsController.report(geofenceTimelineEvent)
    }
}

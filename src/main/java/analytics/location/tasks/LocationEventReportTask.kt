package analytics.location.tasks

import evlaria.analytics.events.LocationEvent
import evlaria.location.reporting.LocationEventAnalyticsReporter

/**
 * Sends an idle time period to the server: the event that started it and the one that ended it.
 */
class LocationEventReportTask(
    private val reporter: LocationEventAnalyticsReporter,
    private val startEvent: LocationEvent,
    private val stopEvent: LocationEvent
) : Runnable {
    override fun run() {
        reporter.api.reportLocationEvent(startEvent)
        reporter.api.reportLocationEvent(stopEvent)
    }
}

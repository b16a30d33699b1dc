/*
 * Turns each block decision into analytics events. A blocked location adds a hit to the tracker
 * and sends a "location blocked" event with accuracy, reason and, when known, distance from home.
 * The first unblocked decision after a run of blocks sends one "location blocked segment" summary
 * with the count and the time since the first block, then resets the tracker. Nothing is sent
 * while eventReporter is null.
 */
package evlaria.location.locationreport.block

import android.location.Location
import evlaria.logging.BringgLog
import evlaria.reporting.EventReport
import evlaria.reporting.EventReporter

class LocationBlockAnalyticsReporter {
    private val blockTracker = LocationBlockTracker()
    var eventReporter: EventReporter? = null
    fun reportAnalytics(shouldBlock: Boolean, location: Location, distanceFromHome: Float?) {
        if (shouldBlock) {
            blockTracker.onBlockedLocation()
            val event = EventReport.Builder("location blocked")
                .apply {
                    put("location_accuracy", location.accuracy)
                    put("reason", "in home")
                    distanceFromHome?.let { put("distance_from_home", it) }
                }
                .build()
            BringgLog.info(TAG, "reporting = [$event]")
            eventReporter?.report(listOf(event))
        } else {
            val timesBlockingLocation = blockTracker.blockedCount // could be 0 if not blocked
            val timeBlockingLocation = blockTracker.firstBlockedTimestamp
            // A zero count means nothing was blocked since the last reset, so no segment event is
            // sent; the reset below still runs.
            if (timesBlockingLocation != 0) {
                val event = EventReport.Builder("location blocked segment")
                    .apply {
                        put("count", timesBlockingLocation)
                        timeBlockingLocation?.let { put("time passed millis", System.currentTimeMillis() - it) }
                    }
                    .build()
                eventReporter?.report(listOf(event))
            }
            blockTracker.reset()
        }
    }
}

private const val TAG = "LocationBlockAnalyticsReporter"

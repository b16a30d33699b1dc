/*
 * Decides whether a location report should be withheld, using home state from the provider, and
 * passes each decision to the analytics reporter. Setting eventReporter also hands it to that
 * reporter.
 */
package evlaria.location.locationreport.block

import android.location.Location
import evlaria.location.home.HomeStateProvider
import evlaria.reporting.EventReporter
import evlaria.util.annotations.Mockable

@Mockable
open class LocationBlocker(private val homeStateProvider: HomeStateProvider) {

    var locationBlockReporter = LocationBlockAnalyticsReporter()

    var eventReporter: EventReporter? = null
        set(reporter) {
            locationBlockReporter.eventReporter = reporter
            field = reporter
        }

    fun shouldBlockReportByHomeInfo(
        location: Location,
        timePassedFromLastLocationServerReport: Long,
        maxTimeBetweenReports: Long,
    ): Boolean {
        // Each home yields one analytics call with its own distance; the first home that blocks
        // returns true. An empty home list returns false with no analytics.
        for (home in homeStateProvider.getHomeList()) {
            val shouldBlock = homeStateProvider.isInAnyHome() &&
                !homeStateProvider.isWithinHomeRadius(location) &&
                timePassedFromLastLocationServerReport < maxTimeBetweenReports
            val distanceFromHome = homeStateProvider.getDistanceToHome(home, location)

            locationBlockReporter.reportAnalytics(shouldBlock, location, distanceFromHome)

            if (shouldBlock) {
                return true
            }
        }

        return false
    }

}

package evlaria.location.locationreport

/**
 * Tells the API how long ago the last location report went out; sent as "t" with location
 * updates and with the end of a shift.
 */
interface LocationReportInfo {
    fun getSecondsSinceLastLocationReport(): Long
}

package evlaria.location.updates

/**
 * class that represents params of location update request.
 *
 * @param updateIntervalConfigSource source from which update interval was configured
 * @param locationUpdateInterval interval used for requesting location updates
 * @param locationReportInterval interval used for reporting
 * @param reportAllUpdates if set to true - ignores location report interval, and reports everything
 * @param priority location update priority
 */
data class LocationUpdateParams(
    val updateIntervalConfigSource: String,
    val locationUpdateInterval: Long,
    val locationReportInterval: Long,
    val reportAllUpdates: Boolean,
    val priority: Int) {

    // Uses priority 100 (high accuracy)
    constructor(
        intervalSource: String,
        locationUpdateInterval: Long,
        locationReportInterval: Long,
        reportAllUpdates: Boolean
    ) : this(intervalSource, locationUpdateInterval, locationReportInterval, reportAllUpdates, 100)
}

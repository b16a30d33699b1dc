/*
 * Turns task, run, feature-flag and global location settings into the interval values for location
 * requests. createLocationParams checks the sources in priority order: the smallest task interval
 * first, then the smallest active-run interval for the user state, then a global interval for the
 * user state bounded by override limits. The chosen value is always capped at the report interval.
 * The remaining members pass report thresholds straight through from LocationReportConfiguration.
 */
package evlaria.models.configuration

import evlaria.location.updates.LocationUpdateParams
import evlaria.models.configuration.run.RunConfiguration
import evlaria.models.tasks.Task
import evlaria.util.annotations.Mockable
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * Class for managing location updates frequency.
 *
 * @param configuration is the general configuration.
 * @param locationUpdateConfiguration is the configuration of the global location update.
 * @param locationReportConfiguration is the configuration of the location report.
 * @param taskConfiguration is the configuration of tasks.
 * @param runConfigurations is the configuration of runs.
 */
@Mockable
class LocationFrequencyConfig(
    private val configuration: Configuration,
    private val locationUpdateConfiguration: LocationUpdateConfiguration,
    private val locationReportConfiguration: LocationReportConfiguration,
    private val taskConfiguration: TaskConfig,
    private val featureFlags: FeatureFlags,
    private val runConfigurations: List<RunConfiguration>
) {

    /**
     * Example: tasks with intervals 30000 and 15000 give 15000 from source "task". With a report
     * interval of 10000 the final update interval becomes 10000 and reportAllUpdates is true.
     */
    fun createLocationParams(
        userState: Int,
        taskList: Collection<Task>,
        activeRunsIds: Set<Long>,
        timeSinceShiftStart: Long,
    ): LocationUpdateParams {
        // null means no source has set an interval yet; source stays "global" unless a task or run
        // sets one.
        var updateIntervalMillis: Long? = null
        var source = "global"

        var taskIntervalMillis: Long? = null
        for (task in taskList) {
            // late tasks are looked up with status -2
            val status = if (task.isLate) -2 else task.status
            val taskConfigId = task.taskConfigurationId
            val taskInterval = taskConfiguration.getLocationIntervalMillis(taskConfigId, status)
            if (taskInterval != null) {
                // Keeps the smallest interval across all tasks; tasks whose config has no interval
                // for their status are skipped.
                taskIntervalMillis = taskIntervalMillis?.let { min(it, taskInterval) } ?: taskInterval
                updateIntervalMillis = taskIntervalMillis
                source = "task"
            }
        }

        // Only runs whose id is in activeRunsIds count, and each run's intervals map is looked up
        // by userState.
        val activeRuns = runConfigurations
            .filter { runConfiguration -> runConfiguration.id in activeRunsIds }
        val minInterval = activeRuns
            .mapNotNull { it.gpsConfiguration.intervals[userState] }
            .minOrNull()

        // Run intervals apply only when no task gave an interval, so a task interval wins even if
        // a run's interval is smaller.
        if (taskIntervalMillis == null && minInterval != null) {
            // no min interval. take the run interval
            updateIntervalMillis = minInterval
            source = "run"
        }

        if (updateIntervalMillis == null) {
            // min interval is still null - update interval not by task nor by run.
            // so, get global interval by user state
            var fastestIntervalMillis = Long.MAX_VALUE
            // Cases are checked in order and the first match wins: auto check-in, auto checkout or
            // auto dispatch, then time since shift start below the home-monitoring window, then
            // user state 0 with beacon or route mode.
            val useFastestIntervalOverride = when {
                configuration.shouldAutoCheckIn() ||
                        configuration.shouldAutoCheckout() ||
                        configuration.isAutoDispatch -> true
                timeSinceShiftStart < configuration.timeToMonitorHomeAtShiftStart -> {
                    val message = "using fastest interval override for home detection, timeSinceShiftStart=$timeSinceShiftStart, config=${configuration.timeToMonitorHomeAtShiftStart}"

                    true
                }
                userState == 0 &&
                        (configuration.hasBeaconEnabled() || configuration.isRouteMode) -> {
                    val message = "using fastest interval override for home detection, beacon enabled=${configuration.hasBeaconEnabled()}, routeMode=${configuration.isRouteMode}"

                    true
                }
                else -> false
            }
            if (useFastestIntervalOverride) {
                // A configured value below 1 s is treated as absent. Example: null config and a
                // flag of 60000 give MAX, then 60000, then 60000. A config of 3000 with a flag of
                // 5000 gives 3000, raised to 10000, so the result is never below 10 s.
                fastestIntervalMillis = (locationUpdateConfiguration.fastestIntervalMillis
                    ?.takeIf { it >= LOCATION_REQUEST_MIN_FASTEST_INTERVAL_MILLIS }
                    ?: Long.MAX_VALUE)
                    .coerceAtMost(featureFlags.fastestLocationRequestInterval)
                    .coerceAtLeast(LOCATION_REQUEST_FASTEST_INTERVAL)
            }

            // Without the flag this stays MAX and places no limit.
            var desiredLocationUpdateInterval = Long.MAX_VALUE
            if (featureFlags.hasDesiredLocationUpdateInterval()) {
                desiredLocationUpdateInterval =
                    featureFlags.desiredLocationUpdateInterval
            }

            // MAX here means neither the override nor the desired interval applies.
            val minConfigFastestInterval = min(
                fastestIntervalMillis,
                desiredLocationUpdateInterval
            )

            // take interval by user state
            val userStateUpdateIntervalMillis = locationUpdateConfiguration
                .getUpdateIntervalMillisForStatus(userState)
                ?: LOCATION_REQUEST_DEFAULT_INTERVAL_MILLIS

            // Example: no configured state interval gives 20000; with minConfigFastestInterval
            // 10000 the result is 10000. With no override and no desired interval it stays 20000.
            // It is never below 1000.
            updateIntervalMillis = userStateUpdateIntervalMillis
                .coerceAtMost(minConfigFastestInterval)
                .coerceAtLeast(LOCATION_REQUEST_MIN_FASTEST_INTERVAL_MILLIS)

            val message = "location update interval by user state [$userState], value=${updateIntervalMillis / 1000} seconds, userStateInterval=${userStateUpdateIntervalMillis}, minConfigInterval=${minConfigFastestInterval.takeIf { it != Long.MAX_VALUE }?.let { "${it / 1000} seconds" } ?: "none"}"
        }

        // The update interval must be equal to or less than the report interval.
        val reportIntervalMillis = this.reportIntervalMillis
        // Applies to every source, including task and run intervals.
        updateIntervalMillis = updateIntervalMillis.coerceAtMost(reportIntervalMillis)

        // reportAllUpdates is true only when some task supplied an interval.
        return LocationUpdateParams(
            intervalSource = source,
            locationUpdateInterval = updateIntervalMillis,
            locationReportInterval = reportIntervalMillis,
            reportAllUpdates = taskIntervalMillis != null
        )
    }

    /**
     * Uses minTimeBetweenReports, which is separate from reportIntervalMillis
     * (reportsMaxIdleTime), the value used to cap update intervals.
     */
    fun getLocationReportIntervalMillis(): Long {
        return locationReportConfiguration.minTimeBetweenReports.toLong()
    }

    fun getMinDistanceRequiredBetweenReports(): Int {
        return locationReportConfiguration.minDistanceForReport
    }

    fun getMaxDistanceAllowedBetweenReports(): Int {
        return locationReportConfiguration.maxDistanceForReport
    }

    fun getMaxLocationHistorySize(): Int = locationReportConfiguration.maxLocationHistorySize

    fun getDistanceThresholdInMeters(): Int = locationReportConfiguration.distanceThreshold

    fun getSpeedThreshold(): Int = locationReportConfiguration.speedThreshold

    /**
     * Read from the report configuration on each access, not cached.
     */
    val reportIntervalMillis: Long
        get() = locationReportConfiguration.reportsMaxIdleTime

    companion object {

        private const val TAG = "LocationFrequencyConfig"
        /**
         * Used when the location update configuration has no interval for the user state.
         */
        @JvmField
        val LOCATION_REQUEST_DEFAULT_INTERVAL_MILLIS: Long = TimeUnit.SECONDS.toMillis(20)
        /**
         * Lower bound applied to the fastest-interval override.
         */
        @JvmField
        val LOCATION_REQUEST_FASTEST_INTERVAL: Long = TimeUnit.SECONDS.toMillis(10)
        /**
         * Floor for any global interval, and the smallest configured fastest interval that is
         * accepted.
         */
        @JvmField
        val LOCATION_REQUEST_MIN_FASTEST_INTERVAL_MILLIS: Long = TimeUnit.SECONDS.toMillis(1)
    }
}

/*
 * Builds location update parameters from the current shift, tasks and active runs, and pushes them
 * to the location monitor when the base frequency changes. The configured location frequency
 * policy chooses the actual values.
 */
package evlaria.location

import evlaria.ShiftActions
import evlaria.content.RunDataProvider
import evlaria.location.locationreport.LocationMonitor
import evlaria.location.updates.LocationFrequencyCallback
import evlaria.location.updates.LocationUpdateParams
import evlaria.providers.ConfigProvider
import evlaria.providers.TaskProvider
import evlaria.util.annotations.Mockable

@Mockable
internal class BringgLocationFrequencyCallback(
    private val locationMonitor: LocationMonitor,
    private val taskProvider: TaskProvider,
    private val shiftActions: ShiftActions,
    private val configurationProvider: ConfigProvider,
    private val runDataStorage: RunDataProvider,
) : LocationFrequencyCallback {

    /**
     * Parameters are rebuilt on every change, so the monitor gets the current task status and
     * elapsed shift time rather than cached values.
     */
    override fun onLocationUpdateBaseFrequencyChanged() {
        this.locationMonitor.setUpdateParams(createLocationUpdateParams())
    }

    override fun createLocationUpdateParams(): LocationUpdateParams =
        this.shiftActions.shift.timeFromStart.let { elapsedTime ->
            val runIds = runDataStorage.getActiveRuns().map { it.id }.toSet()
            // The inputs are the current status, the task list, the set of active run ids with
            // duplicates removed, and the time since shift start.
            configurationProvider.configuration.locationFrequencyConfig
                .createLocationParams(
                    this.taskProvider.currentStatus,
                    this.taskProvider.taskList,
                    runIds,
                    elapsedTime
                )
        }
}

package evlaria.content.runs

import androidx.annotation.WorkerThread
import evlaria.content.RunDataProvider
import evlaria.logging.BringgLog
import evlaria.models.runs.Run
import evlaria.util.annotations.Mockable

/**
 * Applies "run updated" realtime events: the run from the event replaces the cached and stored
 * copy.
 */
@Mockable
class RunsUpdatesHandler(private val runDataProvider: RunDataProvider) {

    /**
     * Writes to storage, so it runs on the realtime thread that delivers the event.
     */
    @WorkerThread
    fun handleRunUpdate(run: Run) {
        BringgLog.info("RunsUpdatesHandler", "run updated from realtime, run=$run")
        runDataProvider.saveRuns(listOf(run))
    }
}

/*
 * Keeps runs in an in-memory map and fills it from the local store and then the remote API.
 * syncRuns takes the requested ids that are missing from memory, loads them from storage, and
 * fetches whatever is still missing over the network. That fetch runs inline, or on the network
 * executor when syncRuns is called on the main thread. Remote results go through saveRuns, which
 * caches them before persisting them. Readers see only the memory map, so ids that were never
 * synced come back from getRunsById as placeholder runs.
 */
package evlaria.content

import android.os.Looper
import androidx.annotation.WorkerThread
import evlaria.SDKExecutors
import evlaria.connection.http.api.RunsApi
import evlaria.db.RunStorage
import evlaria.logging.BringgLog
import evlaria.models.runs.Run
import evlaria.providers.ShiftStateProvider
import evlaria.util.annotations.Mockable
import java.util.concurrent.ConcurrentHashMap

@Mockable
open class RunDataProvider(
    val shiftStateProvider: ShiftStateProvider,
    val storage: RunStorage,
    val api: RunsApi,
    val sdkExecutors: SDKExecutors
) {
    /**
     * Keyed by run id; a concurrent map lets the getters read without the lock while syncRuns
     * writes.
     */
    private val runMemoryCache = ConcurrentHashMap<Long, Run>()

    companion object {
        // It lives in the companion, so every instance shares this one lock and their syncRuns
        // lookups run one at a time.
        private val lock = Any()
    }

    /**
     * This is a live view of the map values, not a copy, so later cache changes show through it.
     */
    val runs: Collection<Run>
        get() = runMemoryCache.values

    @WorkerThread
    fun syncRuns(runIds: Collection<Long>) {

        if (!shiftStateProvider.isOnShift) {
            BringgLog.error("RunDataProvider", "can't sync runs when off-shift")
            return
        }

        synchronized(lock) {
            // check memory
            val nonExistingRunIds = findNonExistingRunIds(runIds)
            if (nonExistingRunIds.isNotEmpty()) {
                // find the missing runs in db and cache
                val runsFromDb = storage.getRunsByIds(nonExistingRunIds)
                cacheRuns(runsFromDb)
                // sync what's still not in the cache (or not in db)
                val remoteFetchRequiredRunIds = findNonExistingRunIds(runIds)

                if (remoteFetchRequiredRunIds.isEmpty()) {
                    // all requested runs were found in the db
                } else {
                    // A posted task runs after this lock is released, while the inline path
                    // fetches with the lock still held.
                    val isMainThread = Looper.getMainLooper() == Looper.myLooper()
                    if (isMainThread) {
                        // run sync on background thread
                        sdkExecutors.executeNetworkRequest(RemoteRunsFetchTask(remoteFetchRequiredRunIds, this, runIds))
                    } else {
                        // already off-main, sync here
                        fetchRunsFromRemote(runIds, remoteFetchRequiredRunIds)
                    }
                }
            }
        }
    }

    @WorkerThread
    fun saveRuns(runsFromRemote: Collection<Run>) {
        cacheRuns(runsFromRemote)
        storage.saveRuns(runsFromRemote)
    }

    fun getRunById(runId: Long): Run? {
        return runMemoryCache[runId]
    }

    fun getRunsById(runIds: Collection<Long>): Map<Long, Run> {
        val result = HashMap<Long, Run>(runIds.size)
        var run: Run?
        for (runId in runIds) {
            run = getRunById(runId)
            // A missing id gets a fresh Run(runId) placeholder, so every requested id maps to a
            // non-null run.
            if (run == null) {
                run = Run(runId)
                BringgLog.error("RunDataProvider", "requested run [$runId] doesn't exist locally, returning empty run=$run")
            }
            result[runId] = run
        }
        return result
    }

    fun getActiveRuns(): List<Run> {
        val activeRuns = ArrayList<Run>()
        for (run in runs) {
            if (run.state == Run.RunState.ACTIVE) {
                activeRuns.add(run)
            }
        }
        return activeRuns
    }


    fun clear() {
        runMemoryCache.clear()
        // Memory is empty at once, but storage clearing is posted to the disk executor and may
        // finish after clear returns.
        sdkExecutors.disk().execute { storage.clearRuns()}
    }

    // region private

    @WorkerThread
    private fun fetchRunsFromRemote(runIds: Collection<Long>, remoteFetchRequiredRunIds: Collection<Long>) {
        val runsFromRemote = api.getRunsById(remoteFetchRequiredRunIds)
        // save and cache runs
        saveRuns(runsFromRemote)

        // check if all runs were found, log an error otherwise
        val runsStillNotFound = findNonExistingRunIds(runIds)
        if (runsStillNotFound.isNotEmpty()) {
            BringgLog.error("RunDataProvider", "runs $runsStillNotFound could not be fetched from the server")
        }
    }

    private fun findNonExistingRunIds(runIds: Collection<Long>): Set<Long> {
        val nonFoundRunIds = HashSet(runIds)
        for (runId in runIds) {
            // invalid ids and already cached runs are not looked up
            if (runId <= 0 || runMemoryCache[runId] != null) {
                nonFoundRunIds.remove(runId)
            }
        }

        return nonFoundRunIds
    }

    private fun cacheRuns(runs: Collection<Run>) {
        for (run in runs) {
            BringgLog.info("RunDataProvider", "run added, run$run")
            // A run with an id that is already cached replaces the earlier Run.
            runMemoryCache[run.id] = run
        }
    }

    private class RemoteRunsFetchTask(private val nonExistingRunIds: Set<Long>, private val provider: RunDataProvider, private val runIds: Collection<Long>) : Runnable {

        /**
         * The argument order matches fetchRunsFromRemote: the full request first, then the ids to
         * fetch.
         */
        override fun run() {
            provider.fetchRunsFromRemote(runIds, nonExistingRunIds)
        }
    }

    // endregion
}

package evlaria.db

import evlaria.models.runs.Run

/**
 * Stored runs, by id. Every member touches the database, so call them off the main thread.
 */
interface RunStorage {
    /** The stored runs among [runIds]; ids not stored are left out. */
    fun getRunsByIds(runIds: Collection<Long>): Collection<Run>

    /** Inserts the runs, replacing stored runs with the same id. */
    fun saveRuns(runs: Collection<Run>)

    fun clearRuns()
}

package evlaria.logging.db

import android.content.Context
import androidx.annotation.WorkerThread

/**
 * Where persistent log lines are kept until a logs report sends them.
 */
interface LogStorage {
    fun clear()
    fun add(logBringg: LogBringg)

    /** Deletes rows created up to [timeCreated] if the log is bigger than [maxLogSizeInBytes]. */
    fun deleteByTimeMsAndSize(timeCreated: Long, maxLogSizeInBytes: Long)

    /** Builds a [LogFile] of [statusString] and all rows, and hands it (null on failure) to [callback]. */
    fun createLogFile(context: Context, statusString: String, callback: LogFileCallback)

    @WorkerThread
    fun getAllLog(): List<LogBringg>

    fun delete(context: Context)
}

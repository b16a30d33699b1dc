/*
 * Keeps log entries in a database opened with a password and offers them through LogStorage. The
 * clear, add, delete-by-time-and-size and log-file calls only pass work to a LogDbHandler as
 * messages. The open @WorkerThread methods, together with getAllLog, call the DAO directly. Each
 * of those wraps its DAO call in a catch, so a database Exception is logged or reported instead of
 * reaching the caller.
 */
package evlaria.logging.db

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import evlaria.logging.BringgLog
import evlaria.storage.db.SecureRoomDatabaseBuilder
import evlaria.util.Utils
import evlaria.util.annotations.Mockable

@Mockable
open class LogRoomDB @VisibleForTesting constructor(private val dataBase: LogBringgDao) : LogStorage {

    /**
     * Built with a reference to this storage; the message-based methods below go through it and
     * never touch the DAO on the caller's thread.
     */
    private val handler = LogDbHandler.create(this)

    /**
     * The fixed name "LOG_DATABASE_NAME" must match the one delete() removes; the cast assumes
     * build returns a LogDataBase.
     */
    constructor(context: Context, dbPassword: ByteArray) : this(
        (SecureRoomDatabaseBuilder(context, dbPassword).build(
            LogDataBase::class.java,
            "LOG_DATABASE_NAME"
        )
                as LogDataBase).requestDao()
    )

    override fun clear() {
        // Pending messages with codes 2 to 5 are removed before one new code 2 message is sent, so
        // no earlier queued message with those codes is left waiting behind it.
        handler.apply {
            removeMessages(2)
            removeMessages(3)
            removeMessages(4)
            removeMessages(5)
            sendMessage(
                obtainMessage(2)
            )
        }
    }

    override fun add(logBringg: LogBringg) {
        handler.add(logBringg)
    }

    override fun deleteByTimeMsAndSize(timeCreated: Long, maxLogSizeInBytes: Long) {
        // The timestamp and byte limit travel together as one LogDeleteRequestData message object.
        with(handler) {
            sendMessage(
                obtainMessage(
                    4,
                    LogDeleteRequestData(timeCreated, maxLogSizeInBytes)
                )
            )
        }
    }

    override fun createLogFile(context: Context, statusString: String, callback: LogFileCallback) {
        // The context, status text and callback go out as one code 6 message object; nothing is
        // returned here, and any file reaches the caller only through the callback.
        val data = CreateLogFileRequest(context, statusString, callback)
        with(handler) { sendMessage(obtainMessage(6, data)) }
    }

    @WorkerThread
    override fun getAllLog(): List<LogBringg> {
        // Any Exception is logged and turned into an empty list, so a failed read looks the same
        // as an empty table.
        return try {
            dataBase.all
        } catch (t: Exception) {
            BringgLog.error(TAG, "getAllLog: ${t.message}")
            emptyList()
        }
    }

    /**
     * Removes the database file by the constructor's name directly, without going through the
     * handler or removing its queued messages.
     */
    override fun delete(context: Context) {
        context.deleteDatabase("LOG_DATABASE_NAME")
    }

    @WorkerThread
    open fun clearAll() = try {
        dataBase.clearAll()
    } catch (t: Exception) {
        BringgLog.error(TAG, "clearAll: ${t.message}")
    }

    @WorkerThread
    open fun insert(logBringg: LogBringg) = try {
        dataBase.insert(logBringg)
    } catch (t: Exception) {
        BringgLog.disablePersistentLog()
        clearOldLogs()
        BringgLog.nonFatal(t)
    }

    @WorkerThread
    open fun deleteLogsIfOverflow(timestamp: Long, maxLogSizeBytes: Long) {
        try {
            if (isDbSizeOverflow(maxLogSizeBytes)) {
                dataBase.deleteByTimeCreated(timestamp)
            }
        } catch (t: Exception) {
            BringgLog.error(
                TAG,
                "error deleting by time created [$timestamp], error=${
                    Utils.stackTraceToString(
                        t
                    )
                }"
            )
        }
    }

    @WorkerThread
    open fun clearOldLogs() = try {
        dataBase.removeOldLogs()
    } catch (t: Exception) {
        BringgLog.error(TAG, "removeOldLogs: ${t.message}")
    }

    @WorkerThread
    fun isDbSizeOverflow(maxLogSizeInByte: Long) =
        try {
            // size is estimated at 48 bytes per row
            with(dataBase.numberOfRows * 48L) {
                this > maxLogSizeInByte
            }
        } catch (t: Exception) {
            BringgLog.error(TAG, "isDBSizeOverflow: ${t.message}")
            true
        }

    companion object {
        private const val TAG = "LogRoomDB"
    }

}

package evlaria.logging.db

import android.content.Context

/** Gzip-compressed log text, as sent by the logs report. */
class LogFile(val bytes: ByteArray)

interface LogFileCallback {
    fun onResult(file: LogFile?)
}

/** Payload of message 4 of [LogDbHandler]. */
data class LogDeleteRequestData(val timeCreated: Long, val maxLogSizeInBytes: Long)

/** Payload of message 6 of [LogDbHandler]. */
class CreateLogFileRequest(
    val context: Context,
    val statusString: String,
    val callback: LogFileCallback
)

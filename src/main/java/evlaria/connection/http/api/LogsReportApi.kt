/*
 * Declares two worker-thread calls: reading when logs were last requested, and uploading
 * compressed log bytes with a success flag.
 */
package evlaria.connection.http.api

import androidx.annotation.WorkerThread
import evlaria.logging.report.LastLogRequestedAtResponse

interface LogsReportApi {
    @get:WorkerThread val lastLogsRequestedAt: LastLogRequestedAtResponse?
    @WorkerThread fun sendLogs(compressedLogs: ByteArray): Boolean
}

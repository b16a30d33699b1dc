/*
 * Uploads a log file when the server reports a logs request newer than the last upload recorded
 * locally. reportIfNeeded queues a ReportRunnable on the network executor. That runnable fetches
 * the remote time, compares it with the stored one, and asks the current LogStorage for a file
 * headed by the app status. The file then goes to sendLogFile, which posts the bytes on the
 * network executor again. The time is stored only when the API reports success, so a missing file
 * or a failed upload leaves the comparison true for the next check.
 */
package evlaria.logging.report

import android.content.Context
import androidx.annotation.VisibleForTesting
import evlaria.SDKExecutors
import evlaria.connection.http.api.LogsReportApi
import evlaria.location.activityDetection.UserProvider
import evlaria.logging.BringgLog
import evlaria.logging.db.LogFile
import evlaria.logging.db.LogFileCallback
import evlaria.logging.db.LogStorageProvider
import evlaria.providers.ConfigProvider
import evlaria.storage.kvs.BringgKeyValueStorage
import evlaria.util.TimeUtil
import evlaria.util.Utils
import evlaria.util.annotations.Mockable

@Mockable
open class LogsReportSupervisor(
    private val context: Context,
    private val userProvider: UserProvider,
    private val configProvider: ConfigProvider,
    private val api: LogsReportApi,
    private val keyValueStorage: BringgKeyValueStorage,
    private val sdkExecutors: SDKExecutors,
    private val logStorageProvider: LogStorageProvider
) : LogsReportTimeStorage {

    open fun reportIfNeeded() {

        sdkExecutors.network().execute(
            ReportRunnable(this)
        )
    }

    /**
     * Checks the remote logs request time and, if it is newer than the locally
     * stored last sent time, creates a [LogFile] and sends it.
     */
    private class ReportRunnable(private val supervisor: LogsReportSupervisor) : Runnable {

        override fun run() {
            val response = supervisor.api.lastLogsRequestedAt

            // A null response is only logged as an error; nothing is sent and the stored time is
            // unchanged.
            response?.let {
                supervisor.apply {

                    val serverLogsSentAt = getTimeFromServerDateString(response)

                    // The comparison is strict, so a server time equal to the stored one sends
                    // nothing and one request yields at most one successful upload.
                    if (serverLogsSentAt > getLastLogsSentAt()) {

                        logStorageProvider.getLogStorage().createLogFile(context, getAppStatus(),
                            object : LogFileCallback {
                                override fun onResult(file: LogFile?) {
                                    // Passes the server's time, not the local clock, so the next
                                    // comparison measures server time against server time.
                                    sendLogFile(file, serverLogsSentAt)
                                }
                            })
                    }
                }
            } ?: BringgLog.error(TAG, "failed to getLastLogsSentAt value from remote")
        }
    }

    @VisibleForTesting
    open fun getTimeFromServerDateString(response: LastLogRequestedAtResponse) =
        TimeUtil.getTimeFromServerDateString(response.lastLogsRequestedAt)

    /**
     * Sends the log file bytes; on success stores [timestamp] as the last sent time.
     */
    @JvmOverloads
    open fun sendLogFile(logFile: LogFile?, timestamp: Long = System.currentTimeMillis()) {
        // Nothing is stored here, so the same server request is tried again on the next check.
        if (logFile == null) {
            BringgLog.error(TAG, "logFile is null")
            return
        }

        // Reading the bytes and the upload both run on the network executor; a false result leaves
        // the stored time unchanged.
        sdkExecutors.network().execute {
            val logsBytes = logFile.bytes
            val success = api.sendLogs(logsBytes)

            if (success) {
                setLastLogsSentAt(timestamp)
            }
        }
    }

    override fun setLastLogsSentAt(timestamp: Long) {
        keyValueStorage.save(KEY_LAST_LOGS_SENT_AT, timestamp)
    }

    override fun getLastLogsSentAt(): Long = keyValueStorage.getLong(KEY_LAST_LOGS_SENT_AT)

    @VisibleForTesting
    open fun getAppStatus(): String {
        val configuration = configProvider.getConfiguration()
        // When there is no merchant, toString on the null id yields the text "null".
        val merchantId = configuration.merchant?.id.toString()
        val versionName = Utils.getVersionName(context)
        val pkgName = context.packageName

        // Produces four newline-ended lines, e.g. "PackageName: …", "Version: …", "UserID: …" and
        // "MerchantId: null" when no merchant is set.
        return "PackageName: $pkgName\n" +
                "Version: $versionName\n" +
                "UserID: ${userProvider.getUserId()}\n" +
                "MerchantId: $merchantId\n"
    }

    companion object {
        const val KEY_LAST_LOGS_SENT_AT = "last_logs_sent_at"
        const val TAG = "LogsReportSupervisor"
    }
}

/*
 * Runs the log database work of a LogRoomDB on its own HandlerThread. Callers post messages, and
 * handleMessage runs them one at a time in the order they were sent, so inserts, deletes and reads
 * never overlap. createLogFile reads every row, formats it after the status text, gzips the text
 * through CompressUtil and hands the result to the request's callback on this thread.
 */
package evlaria.logging.db

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import evlaria.logging.BringgLog
import evlaria.util.CompressUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Runs all work of a [LogRoomDB] in order on one background thread. Messages:
 * 2 clear all rows, 3 insert a [LogBringg], 4 delete by time if over size ([LogDeleteRequestData]),
 * 5 trim old rows, 6 build a [LogFile] ([CreateLogFileRequest]).
 */
class LogDbHandler private constructor(looper: Looper, private val logRoomDB: LogRoomDB) : Handler(looper) {

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun add(logBringg: LogBringg) {
        sendMessage(obtainMessage(3, logBringg))
    }

    override fun handleMessage(msg: Message) {
        // Message codes with no branch here are ignored.
        when (msg.what) {
            2 -> logRoomDB.clearAll()
            3 -> logRoomDB.insert(msg.obj as LogBringg)
            4 -> with(msg.obj as LogDeleteRequestData) {
                logRoomDB.deleteLogsIfOverflow(timeCreated, maxLogSizeInBytes)
            }
            5 -> logRoomDB.clearOldLogs()
            6 -> createLogFile(msg.obj as CreateLogFileRequest)
        }
    }

    private fun createLogFile(request: CreateLogFileRequest) {
        val text = StringBuilder(request.statusString)
        // The level indexes the string by its android.util.Log value, so 4 (INFO) gives 'I' and 6
        // (ERROR) gives 'E'. A level outside 0 to 7 prints '?'.
        for (log in logRoomDB.getAllLog()) {
            // e.g. "2024-05-01 10:00:00.000 I/login: message"
            text.append(dateFormat.format(Date(log.timeCreated))).append(' ')
                .append("??VDIWEA".getOrElse(log.level) { '?' }).append('/')
                .append(log.tag).append(": ").append(log.message).append('\n')
        }
        val file = try {
            LogFile(CompressUtil.compress(text.toString()))
        } catch (e: Exception) {
            BringgLog.error(TAG, "createLogFile: ${e.message}")
            // A compression failure still calls back, with null, so the callback runs in every
            // case.
            null
        }
        request.callback.onResult(file)
    }

    companion object {
        private const val TAG = "LogDbHandler"

        /**
         * Each call starts a new thread with its own handler.
         */
        fun create(logRoomDB: LogRoomDB): LogDbHandler {
            val thread = HandlerThread(TAG).apply { start() }
            return LogDbHandler(thread.looper, logRoomDB)
        }
    }
}

package evlaria.logging

import android.util.Log
import evlaria.logging.db.LogBringg
import evlaria.logging.db.LogStorage
import evlaria.logging.logger.LogcatLogger

/**
 * The SDK's log: every line goes to logcat and, while persistent logging is on, into the log
 * storage (the lines a logs report sends).
 */
object BringgLog {

    /** Null while persistent logging is off. */
    @Volatile
    private var logStorage: LogStorage? = null

    /** Switches persistent logging on: later lines are also added to [storage]. */
    @JvmStatic
    fun enablePersistentLog(storage: LogStorage) {
        logStorage = storage
    }

    /** Switches persistent logging off (e.g. when an insert fails); logcat goes on. */
    @JvmStatic
    fun disablePersistentLog() {
        logStorage = null
    }

    @JvmStatic
    fun debug(tag: String, msg: String?) = log(Log.DEBUG, tag, msg)

    @JvmStatic
    fun info(tag: String, msg: String?) = log(Log.INFO, tag, msg)

    @JvmStatic
    fun warn(tag: String, msg: String?) = log(Log.WARN, tag, msg)

    @JvmStatic
    fun error(tag: String, msg: String?) = log(Log.ERROR, tag, msg)

    /** A handled failure: logged at error level with the stack trace of [throwable]. */
    @JvmStatic
    fun nonFatal(tag: String, msg: String?, throwable: Throwable) =
        log(Log.ERROR, tag, "$msg\n${Log.getStackTraceString(throwable)}")

    /** As above, tagged with the class that threw and with its message. */
    @JvmStatic
    fun nonFatal(throwable: Throwable) = nonFatal(LogcatLogger.tagOf(throwable), throwable.message, throwable)

    private fun log(level: Int, tag: String, msg: String?) {
        val message = msg.toString()
        LogcatLogger.log(level, tag, message)
        logStorage?.add(LogBringg(System.currentTimeMillis(), level, tag, message))
    }
}

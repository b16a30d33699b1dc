package evlaria.connection.realtime

import evlaria.logging.BringgLog
import evlaria.util.annotations.Mockable

/**
 * Logs each realtime connection that goes on to the handshake, with how many there were since
 * the logger was made and how long after the previous one, so reconnect storms show in the log.
 */
@Mockable
class RealTimeConnectionLogger {

    private var connectionCount = 0
    private var lastConnectionTime = 0L

    @Synchronized
    fun logConnection() {
        val now = System.currentTimeMillis()
        connectionCount++
        val sincePrevious = if (lastConnectionTime == 0L) "first connection" else "${now - lastConnectionTime} ms after the previous one"
        lastConnectionTime = now
        BringgLog.info("RealTimeConnection", "realtime connection #$connectionCount, $sincePrevious")
    }
}

package evlaria.controllers.diagnostics

import evlaria.logging.BringgLog
import evlaria.util.annotations.Mockable

/**
 * Tracks the server's test events ("tested", "complex tested"), which show that the realtime path
 * from the server to this device works.
 */
@Mockable
class ApiHealthChecker {

    /**
     * Time of the last test event, 0 before the first.
     */
    @Volatile
    var lastTestEventTime: Long = 0L
        private set

    fun onTestEvent() {
        val now = System.currentTimeMillis()
        val previous = lastTestEventTime
        lastTestEventTime = now
        BringgLog.info("ApiHealthChecker", "realtime test event received" +
                if (previous == 0L) "" else ", ${now - previous} ms after the previous one")
    }
}

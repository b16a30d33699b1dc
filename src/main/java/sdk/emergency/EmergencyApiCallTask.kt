package sdk.emergency

import android.os.SystemClock
import evlaria.connection.http.models.RapidSOSParams
import evlaria.contents.EmergencyClient
import evlaria.logging.BringgLog

/**
 * Calls the emergency API on a worker thread; a successful call is stored on the client, on the
 * elapsedRealtime clock, so that repeated presses are throttled.
 */
class EmergencyApiCallTask(private val client: EmergencyClient, private val params: RapidSOSParams?) : Runnable {

    override fun run() {
        if (client.api.rapidSOS(params)) {
            client.lastSuccessfulApiCallTime = SystemClock.elapsedRealtime()
        } else {
            BringgLog.error(EmergencyClient.TAG, "emergency api call failed, params=$params")
        }
    }
}

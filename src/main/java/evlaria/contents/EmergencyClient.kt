/*
 * Handles an emergency press by queueing a call to the emergency API with the last known location,
 * then dialing the configured emergency number. API calls are throttled against
 * lastSuccessfulApiCallTime, but the dial happens on every press.
 */
package evlaria.contents

import sdk.emergency.EmergencyApiCallTask

import android.content.Context
import android.os.SystemClock

import evlaria.connection.http.api.EmergencyApi
import evlaria.connection.http.models.RapidSOSParams
import evlaria.controllers.LastLocationProvider
import evlaria.logging.BringgLog
import evlaria.providers.ConfigProvider
import evlaria.util.Executors
import evlaria.util.ext.ContextExtensions

import java.util.concurrent.TimeUnit

class EmergencyClient(private val context: Context,
                      internal val api: EmergencyApi,
                      private val lastLocationProvider: LastLocationProvider,
                      private val configProvider: ConfigProvider,
                      private val executors: Executors) {

    companion object {
        const val TAG = "EmergencyClient"
    }

    // Computed once, not recomputed on every onEmergency() call.
    private val minIntervalMillis =
            TimeUnit.SECONDS.toMillis(configProvider.configuration.rapidSosConfig.sosButtonPressDurationSeconds.toLong())

    /**
     * Zero means no success is recorded, which turns the throttle off. The value is compared with
     * SystemClock.elapsedRealtime, so it must come from that clock.
     */
    internal var lastSuccessfulApiCallTime = 0L

    fun onEmergency() {
        val lastTrackedLocation = lastLocationProvider.lastLocation

        // A missing location yields null params, and the task is still queued with them.
        val rapidSosParams = lastTrackedLocation?.let {
            RapidSOSParams(it.latitude, it.longitude, it.accuracy, it.time)
        }

        // Example: with a 5 s interval and a success recorded at 10,000 ms, a press at 13,000 ms
        // gives 3,000 < 5,000, so it is dropped as a duplicate.
        if (lastSuccessfulApiCallTime > 0 && SystemClock.elapsedRealtime() - lastSuccessfulApiCallTime < minIntervalMillis) {
            BringgLog.info(TAG, "callEmergencyApi: duplicate request")
        } else {
            executors.network().execute(EmergencyApiCallTask(this, rapidSosParams))
        }

        val rapidSosPhoneNumber = configProvider.configuration.rapidSosConfig.phoneNumber
        ContextExtensions.dialEmergency(context, rapidSosPhoneNumber)
    }

}

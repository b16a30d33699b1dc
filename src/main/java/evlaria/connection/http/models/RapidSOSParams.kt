/*
 * Turns a location fix into a Gson JsonObject with the keys lat, lng, accuracy and report_time.
 */
package evlaria.connection.http.models

import com.google.gson.JsonObject

/**
 * Rapid SOS params
 */
data class RapidSOSParams(
    private val lat: Double,
    private val lng: Double,
    private val accuracy: Float,
    private val time: Long,
) {
    fun toJson(): JsonObject = JsonObject().apply {
        addProperty(LAT, lat)
        addProperty(LNG, lng)
        addProperty(ACCURACY, accuracy)
        // time is written unchanged under "report_time", with no unit conversion.
        addProperty(REPORT_TIME, time)
    }

    companion object {

        private const val LAT = "lat"
        private const val LNG = "lng"
        private const val ACCURACY = "accuracy"
        private const val REPORT_TIME = "report_time"
    }
}

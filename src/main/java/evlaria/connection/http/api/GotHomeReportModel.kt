package evlaria.connection.http.api

import com.google.gson.JsonObject
import evlaria.location.wifi.WifiDetectionResult

/**
 * What a "got home" report says about the arrival: the home, what detected it (geofence, Wi-Fi,
 * beacon...) and the Wi-Fi detection result when Wi-Fi took part.
 */
class GotHomeReportModel(
    val homeId: Long,
    val triggeredBy: String,
    val wifiDetectionResult: WifiDetectionResult?
) {
    fun toJson(): JsonObject = JsonObject().apply {
        addProperty("home_id", homeId)
        addProperty("triggered_by", triggeredBy)
        wifiDetectionResult?.let { add("wifi_detection", it.toJson()) }
    }
}

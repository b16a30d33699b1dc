package evlaria.analytics.events

import com.google.gson.annotations.SerializedName

/**
 * A driver location event (idle time start/stop); Gson writes it as the report body, to which the
 * current location is added on sending.
 */
data class LocationEvent(
    @SerializedName("type") val type: Type,
    @SerializedName("triggered_by") val triggeredBy: String,
    @SerializedName("timestamp") val timestamp: Long = System.currentTimeMillis()
) {
    enum class Type {
        @SerializedName("start_idle") START_IDLE,
        @SerializedName("stop_idle") STOP_IDLE
    }
}

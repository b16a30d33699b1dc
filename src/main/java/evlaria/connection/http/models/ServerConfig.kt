package evlaria.connection.http.models

import org.json.JSONObject

/**
 * The server addresses of one region: the API host (the API itself is under "/api") and the
 * realtime (websocket) address.
 */
data class ServerConfig(val region: String, val apiEndpoint: String?, val realtimeEndpoint: String?) {

    /** Reads {"api_url": ..., "realtime_url": ...}; a missing field gives null. */
    constructor(region: String, json: JSONObject) : this(
        region,
        json.optString(API_URL_FIELD_NAME).ifEmpty { null },
        json.optString(REALTIME_URL_FIELD_NAME).ifEmpty { null }
    )

    fun hasAllUrls(): Boolean = !apiEndpoint.isNullOrEmpty() && !realtimeEndpoint.isNullOrEmpty()

    companion object {
        private const val API_URL_FIELD_NAME = "api_url"
        private const val REALTIME_URL_FIELD_NAME = "realtime_url"
    }
}

/*
 * Request body for push unregistration: a Gson JsonObject holding only the device id, under the
 * same "unique_device_id" key used for registration.
 */
package evlaria.connection.http.models

import com.google.gson.JsonObject

data class PushUnregistrationRequest(
    private val deviceId: String,
) {
    companion object {
        const val FIELD_NAME_DEVICE_ID = "unique_device_id"
    }

    fun toJson(): JsonObject {
        return JsonObject().apply {
            addProperty(FIELD_NAME_DEVICE_ID, deviceId)
        }
    }
}

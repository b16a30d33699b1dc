/*
 * Request body for registering with push notifications: toJson builds a Gson JsonObject holding
 * the token, bundle id, user id and device id from the constructor, plus env_type and device_type.
 */
package evlaria.connection.http.models

import com.google.gson.JsonObject

data class PushRegistrationRequest(
    private val token: String,
    private val bundleId: String,
    private val userId: Long,
    private val deviceId: String,
) {
    companion object {
        /**
         * Register to push notifications API request
         */
        const val FIELD_NAME_PUSH_TOKEN = "push_token"
        const val FIELD_NAME_BUNDLE_ID = "bundle_id"
        const val FIELD_NAME_ENV_TYPE = "env_type"
        const val FIELD_NAME_DEVICE_TYPE = "device_type"
        const val FIELD_NAME_USER_ID = "user_id"
        const val FIELD_NAME_DEVICE_ID = "unique_device_id"
        /**
         * These two values are fixed at 1 and are written on every request, whatever the
         * constructor arguments.
         */
        const val FIELD_VALUE_ENV_TYPE = 1
        const val FIELD_VALUE_DEVICE_TYPE = 1
    }

    fun toJson(): JsonObject {
        return JsonObject().apply {
            addProperty(FIELD_NAME_PUSH_TOKEN, token)
            addProperty(FIELD_NAME_BUNDLE_ID, bundleId)
            // userId is added as a JSON number, not a string.
            addProperty(FIELD_NAME_USER_ID, userId)
            addProperty(FIELD_NAME_DEVICE_ID, deviceId)
            addProperty(FIELD_NAME_ENV_TYPE, FIELD_VALUE_ENV_TYPE)
            addProperty(FIELD_NAME_DEVICE_TYPE, FIELD_VALUE_DEVICE_TYPE)
        }
    }
}

/*
 * Declares registering and unregistering this device for push notifications, both against one
 * shared endpoint path.
 */
package evlaria.connection.http.api

import evlaria.connection.http.callbacks.ResponseCallback

interface PushRegistrationApi {
    companion object {
        const val PUSH_API_PATH = "/push_registrations"
    }
    fun registerToPushService(token: String, bundleId: String, userId: Long, callback: ResponseCallback?)
    fun unregisterFromPushService()
}

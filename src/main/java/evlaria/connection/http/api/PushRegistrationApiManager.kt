/*
 * Registers and unregisters the device for push notifications against PUSH_API_PATH. Both calls
 * read the id from DeviceIdGenerator each time they run and send it in their request body.
 * Registration waits for the response and reports it through the shared general-response handler.
 * Unregistration is handed to the connection's queue with no callback.
 */
package evlaria.connection.http.api

import evlaria.ErrorCallback
import evlaria.connection.http.api.PushRegistrationApi.Companion.PUSH_API_PATH
import evlaria.connection.http.base.HttpConnectionManager
import evlaria.connection.http.callbacks.ResponseCallback
import evlaria.connection.http.models.PushRegistrationRequest
import evlaria.connection.http.models.PushUnregistrationRequest
import evlaria.controllers.LastLocationProvider
import evlaria.models.ResponseData
import evlaria.util.DeviceIdGenerator

open class PushRegistrationApiManager(
    connection: HttpConnectionManager,
    locationProvider: LastLocationProvider,
    errorCallback: ErrorCallback,
    private val deviceIdGenerator: DeviceIdGenerator
) : BaseApiManager(connection, locationProvider, errorCallback), PushRegistrationApi {

    override fun registerToPushService(
        token: String,
        bundleId: String,
        userId: Long,
        callback: ResponseCallback?
    ) {
        val notificationDeviceId: String = deviceIdGenerator.deviceId
        val pushRegistrationRequest = PushRegistrationRequest(
            token,
            bundleId,
            userId,
            notificationDeviceId
        )
        // The call blocks until a response returns. The response is wrapped with its path so that
        // handleGeneralResponse can report to the callback, which may be null.
        val response = connection.sendAPIPostRequest(PUSH_API_PATH, pushRegistrationRequest.toJson(), 0L)
        val responseData = ResponseData(response, PUSH_API_PATH, null)
        handleGeneralResponse(responseData, callback)
    }

    override fun unregisterFromPushService() {
        val notificationDeviceId: String = deviceIdGenerator.deviceId
        val pushUnregistrationRequest = PushUnregistrationRequest(notificationDeviceId)
        // The delete is queued rather than sent inline, and nothing here waits for its outcome or
        // reports it.
        connection.sendAPIDeleteRequestByQueue(PUSH_API_PATH, pushUnregistrationRequest.toJson(), null)
    }
}

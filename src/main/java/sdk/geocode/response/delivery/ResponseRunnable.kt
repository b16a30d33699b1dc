package sdk.geocode.response.delivery

import evlaria.connection.http.api.BaseApiManager
import evlaria.connection.http.callbacks.ResponseCallback
import evlaria.models.ResponseData
import org.json.JSONObject

/**
 * Delivers the outcome of a geocode call to its callback: the JSON body when the general
 * response handling accepted it ([response] not null), otherwise the status, result code and
 * message of [responseData]'s response.
 */
class ResponseRunnable(
    private val apiManager: BaseApiManager,
    private val response: JSONObject?,
    private val callback: ResponseCallback,
    private val responseData: ResponseData
) : Runnable {

    override fun run() {
        if (response != null) {
            callback.onSuccess(response)
        } else {
            val wrappedResponse = responseData.response
            val json = wrappedResponse?.jsonContent
            callback.onError(apiManager.getStatusCode(wrappedResponse), apiManager.getResultCode(json), apiManager.getErrorMessage(json))
        }
    }
}

/*
 * Looks up address suggestions and place details. Each public method builds a one-field JSON body
 * and posts it on the network executor. It then wraps the reply, with its path and result key, in
 * ResponseData. handleResponse passes that through the base class's general handling and delivers
 * it to the callback on the main thread.
 */
package evlaria.connection.http.api

import sdk.geocode.response.delivery.ResponseRunnable
import com.google.gson.JsonObject
import evlaria.ErrorCallback
import evlaria.connection.http.base.HttpConnectionManager
import evlaria.connection.http.callbacks.ResponseCallback
import evlaria.controllers.LastLocationProvider
import evlaria.models.ResponseData
import evlaria.util.Executors
import evlaria.util.annotations.Mockable

@Mockable
open class GeocodeApiManager(
    connection: HttpConnectionManager,
    locationProvider: LastLocationProvider,
    errorCallback: ErrorCallback,
    val executors: Executors
) : BaseApiManager(connection, locationProvider, errorCallback), GeocodeApi {

    private fun handleResponse(responseData: ResponseData, callback: ResponseCallback) {
        val response = handleGeneralResponse(responseData, null)
        // The result is posted to the main thread, so callers receive it there even though the
        // request ran on the network executor.
        executors.mainThread().execute(ResponseRunnable(this, response, callback, responseData))
    }

    override fun getAddresses(address: String, callback: ResponseCallback) {
        val addressJson = JsonObject().apply { addProperty(KEY_ADDRESS, address) }
        executors.network().execute {
            val wrappedResponse = connection.sendAPIPostRequest(AUTOCOMPLETE_PATH, addressJson, 0)
            // Autocomplete pairs its path with the addresses key, while getPlaceDetails below
            // pairs its own path with address_details.
            val responseData = ResponseData(wrappedResponse, AUTOCOMPLETE_PATH, KEY_ADDRESSES)
            handleResponse(responseData, callback)
        }
    }

    override fun getPlaceDetails(placeId: String, callback: ResponseCallback) {
        val addressJson = JsonObject().apply { addProperty(KEY_PLACE_ID, placeId) }
        executors.network().execute {
            val wrappedResponse = connection.sendAPIPostRequest(PLACE_DETAILS_PATH, addressJson, 0)
            val responseData = ResponseData(wrappedResponse, PLACE_DETAILS_PATH, KEY_ADDRESS_DETAILS)
            handleResponse(responseData, callback)
        }
    }

    companion object {
        const val AUTOCOMPLETE_PATH = "/geocoder/auto_complete"
        const val PLACE_DETAILS_PATH = "/geocoder/place_details"
        const val KEY_ADDRESSES = "addresses"
        const val KEY_ADDRESS_DETAILS = "address_details"
        const val KEY_PLACE_ID = "place_id"
        const val KEY_ADDRESS = "address"
    }
}

/*
 * Wraps a geocode API that answers with raw JSON and turns its replies into model results for
 * callers. Place-detail lookups always hand their result to the main-thread executor, and a null
 * result stands for an error or a response without details. Address searches call the callback
 * directly, on whatever thread the API response arrives on. For a search, an error gives a result
 * built from null rather than a null result.
 */
package evlaria.location.geocode

import evlaria.connection.http.api.GeocodeApi
import evlaria.connection.http.callbacks.ResponseCallback
import evlaria.content.ResultCallback
import evlaria.logging.BringgLog
import evlaria.models.AddressDetails
import evlaria.models.GeocodeAutoCompleteResults
import evlaria.providers.GeocodeProvider
import evlaria.util.Executors
import org.json.JSONObject

class BringgGeocodeProvider(private val geocodeApi: GeocodeApi,
                            private val executors: Executors
): GeocodeProvider {

    private val logTag = "GeocodeProvider"

    /**
     * When details are present, AddressDetails is built inside the posted task, so the JSON is
     * parsed on the main thread too. Any error is logged with its status and response codes and
     * delivered as null.
     */
    override fun getPlaceDetails(placeId: String, callback: ResultCallback<AddressDetails?>) {
        geocodeApi.getPlaceDetails(placeId, object : ResponseCallback {
            override fun onSuccess(response: JSONObject?) {
                BringgLog.info(logTag, "geocode placeId:$placeId, response=${response}")
                val detailsJson = response?.optJSONObject("address_details")
                // A null response or one without address_details yields a null result, delivered
                // on the main thread.
                if (detailsJson == null) {
                    BringgLog.error(logTag, "got empty place details response=$response")
                    executors.mainThread().execute {
                        callback.onResult(null)
                    }
                    return
                }

                executors.mainThread().execute {
                    val addressDetails = AddressDetails(detailsJson)
                    callback.onResult(addressDetails)
                }
            }

            override fun onError(statusCode: Int, responseCode: Int, message: String?) {
                BringgLog.error(logTag, "onError: failed to geocode placeId:$placeId, statusCode:$statusCode, responseCode:$responseCode, message:$message")
                executors.mainThread().execute {
                    callback.onResult(null)
                }
            }
        })
    }

    /**
     * Unlike getPlaceDetails, neither branch here goes through executors, so callers must not
     * assume main-thread delivery. A response without an addresses array, or an error, both
     * produce GeocodeAutoCompleteResults(null).
     */
    override fun getAddresses(address: String, callback: ResultCallback<GeocodeAutoCompleteResults>) {
        geocodeApi.getAddresses(address, object : ResponseCallback {
            override fun onSuccess(response: JSONObject?) {
                BringgLog.info(logTag, "geocode address=$address, response=${response}")
                val addresses = response?.optJSONArray("addresses")
                val result = GeocodeAutoCompleteResults(addresses)
                callback.onResult(result)
            }

            override fun onError(statusCode: Int, responseCode: Int, message: String?) {
                BringgLog.error(logTag, "onError: failed to get addresses for address=$address, statusCode:$statusCode, responseCode:$responseCode, message:$message")
                callback.onResult(GeocodeAutoCompleteResults(null))
            }
        })
    }
}

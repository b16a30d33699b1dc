/*
 * Implements the ETA operations over the shared HTTP connection in two ways. sendETAToHome builds
 * a JSON body from the trip figures and the current location, then queues a POST whose reply goes
 * through the base class handler to the caller's callback. calcETAToDestination calls the Google
 * Distance Matrix service directly with a configured key and blocks until it gets a reply. It
 * returns the parsed matrix only when the matrix validates and reports invalid data to the error
 * callback. The URL builder and the parser are open so that tests can replace them.
 */
package evlaria.connection.http.api

import android.net.Uri
import androidx.annotation.VisibleForTesting
import com.google.gson.JsonObject
import evlaria.ApiConfigProvider
import evlaria.ErrorCallback
import evlaria.connection.http.base.HttpConnectionManager
import evlaria.connection.http.callbacks.HttpResponseCallback
import evlaria.connection.http.callbacks.ResponseCallback
import evlaria.connection.http.models.DistanceMatrix
import evlaria.connection.http.models.WrappedResponse
import evlaria.controllers.LastLocationProvider
import evlaria.logging.BringgLog
import evlaria.models.ResponseData
import evlaria.util.annotations.Mockable
import org.json.JSONObject

@Mockable
internal open class ETAApiManager(
    connection: HttpConnectionManager,
    locationProvider: LastLocationProvider,
    errorCallback: ErrorCallback,
    val apiConfigProvider: ApiConfigProvider
) : BaseApiManager(connection, locationProvider, errorCallback), ETAApi {

    companion object {
        private const val TAG: String = "ETAApiManager"

        private const val PATH_ETA_TO_HOME = "/user/eta_home"
        private const val PATH_CALC_ETA = "https://maps.googleapis.com/maps/api/distancematrix/json"
    }

    override fun sendETAToHome(
        duration: Long,
        distance: Long,
        originalJson: String,
        isLastUpdate: Boolean,
        callback: ResponseCallback
    ) {
        val contentJson = JsonObject().apply {
            addProperty("duration", duration)
            addProperty("distance", distance)
            // The caller's JSON is stored as a string property, escaped, rather than as a nested
            // object.
            addProperty("original", originalJson)
            addProperty("last_update", isLastUpdate)
        }.also {
            // The base-class location helper is applied to the finished body before it is queued.
            addCurrentLocation(it)
        }

        // The outcome is not returned; the caller learns it only through its ResponseCallback once
        // the reply is handled.
        connection.sendAPIPostRequestByQueue(PATH_ETA_TO_HOME, contentJson, 0L, object : HttpResponseCallback {
            override fun onReceive(httpResponse: WrappedResponse) {
                handleGeneralResponse(ResponseData(httpResponse, PATH_ETA_TO_HOME, null), callback)
            }
        })
    }

    override fun calcETAToDestination(originLat: Double, originLng: Double, destinationLat: Double, destinationLng: Double): DistanceMatrix? {
        val googleDistanceMatrixKey = apiConfigProvider.getApiKeyConfig().googleDistanceMatrixKey
        // With no key configured, no request is made and null is returned.
        if (googleDistanceMatrixKey.isEmpty()) {
            BringgLog.error(TAG, "Google DistanceMatrix: invalid api key, googleDistanceMatrixKey=[$googleDistanceMatrixKey]")
            return null
        }

        val url = generateCalcETAUrl(googleDistanceMatrixKey, originLat, originLng, destinationLat, destinationLng)
        // the url carries the api key, which must not reach the log
        BringgLog.debug("ApiManager", url.replace(googleDistanceMatrixKey, "***"))

        // This passes the absolute Google URL, where the other calls in this class pass a server
        // path.
        val response = connection.sendAPIGetRequest(url, 256L)
        // A missing or unsuccessful HTTP reply returns null without notifying the error callback;
        // only a matrix that fails validation is reported.
        if (response == null || !response.success()) return null

        val distanceMatrix = getDistanceMatrix(response.jsonContent)
        if (!distanceMatrix.isDataValid()) {
            // The parsed matrix JSON is attached as extra data so that the error handler can see
            // what failed validation.
            val responseData = ResponseData(response, url, null).apply {
                extraData = distanceMatrix.json
            }
            errorCallback.onApiError(responseData)
            return null
        } else {
            return distanceMatrix
        }
    }

    @VisibleForTesting
    open fun generateCalcETAUrl(googleDistanceMatrixKey: String, originLat: Double, originLng: Double, destinationLat: Double, destinationLng: Double): String {
        // Uri.Builder percent-encodes each parameter, so an origin of 52.5, 13.4 is sent as
        // origins=52.5%2C13.4.
        return Uri.parse(PATH_CALC_ETA).buildUpon()
            .appendQueryParameter("key", googleDistanceMatrixKey)
            .appendQueryParameter("units", "metric")
            .appendQueryParameter("origins", "$originLat,$originLng")
            .appendQueryParameter("destinations", "$destinationLat,$destinationLng")
            .build().toString()
    }

    /**
     * Construction is kept in an open method so that tests can return a prepared matrix.
     */
    @VisibleForTesting
    open fun getDistanceMatrix(json: JSONObject): DistanceMatrix = DistanceMatrix(json)
}

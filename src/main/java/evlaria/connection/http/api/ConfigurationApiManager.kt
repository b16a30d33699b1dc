/*
 * Fetches the client configuration with a blocking GET on the shared HTTP connection. The reply,
 * wrapped with its request path, goes to the base class's general response handling, and whatever
 * that returns is passed back to the caller, who must be on a worker thread.
 */
package evlaria.connection.http.api

import androidx.annotation.WorkerThread
import evlaria.ErrorCallback
import evlaria.connection.http.base.HttpConnectionManager
import evlaria.controllers.LastLocationProvider
import evlaria.models.ResponseData
import evlaria.util.annotations.Mockable
import org.json.JSONObject

@Mockable
internal open class ConfigurationApiManager(
    connection: HttpConnectionManager,
    locationProvider: LastLocationProvider,
    errorCallback: ErrorCallback,
) : BaseApiManager(connection, locationProvider, errorCallback), ConfigurationApi {

    companion object {
        private const val CONFIG_API_PATH = "/client_configuration"
    }

    @WorkerThread
    override fun getConfiguration(): JSONObject? {
        val response = connection.sendAPIGetRequest(CONFIG_API_PATH, 0)
        // A null callback is passed because this caller receives the result through the return
        // value.
        return handleGeneralResponse(ResponseData(response, CONFIG_API_PATH, null), null)
    }
}

package evlaria.connection.http.api

import androidx.annotation.WorkerThread
import org.json.JSONObject

/**
 * Implemented by ConfigurationApiManager, which waits on the HTTP request.
 */
internal interface ConfigurationApi {
    /**
     * Gets the client configuration from the server
     *
     * @return configuration data as JSON, or null if failed
     */
    @WorkerThread
    fun getConfiguration(): JSONObject?
}

/*
 * Decides whether the backend can be reached by probing each address in
 * BringgPublicConfigurationsApi.DOMAINS in array order. It stops at the first one that answers
 * HTTP 200. Every probe is a blocking network call, so hasActiveConnection must run off the main
 * thread.
 */
package evlaria.connection

import androidx.annotation.WorkerThread
import evlaria.connection.http.api.BringgPublicConfigurationsApi
import evlaria.connection.interfaces.ConnectivityChecker
import evlaria.logging.BringgLog
import java.net.HttpURLConnection
import java.net.URL

internal class BringgConnectivityChecker : ConnectivityChecker {
    private val logTag = "BringgConnectivityChecker"

    @WorkerThread
    override fun hasActiveConnection(): Boolean {
        for (domain in BringgPublicConfigurationsApi.DOMAINS) {
            if (isUrlReachable(domain)) {
                return true
            }
        }

        return false
    }

    /**
     * @return true if the url is accessible, otherwise false
     */
    private fun isUrlReachable(url: String): Boolean {
        // Declared outside the try so that finally can close a connection opened before a later
        // step threw.
        var urlConnection: HttpURLConnection? = null
        return try {
            urlConnection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                useCaches = false
                connect()
            }
            // Only status 200 counts, so a host that answers with a redirect or a 204 is treated
            // as unreachable.
            val success = urlConnection.responseCode == HttpURLConnection.HTTP_OK
            BringgLog.info(logTag, "connecting to $url, success=$success")
            success
        } catch (e: Exception) {
            BringgLog.error(logTag, "error connecting to $url, error=${e.message}")
            false
        } finally {
            try {
                urlConnection?.disconnect()
            } catch (e: Exception) {
                // a failed disconnect does not change the result
            }
        }
    }
}

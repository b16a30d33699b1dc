/*
 * Fetches translation data over HTTP through the inherited connection. One call requests the
 * translation listing for a language code and wraps it as a TranslateResponse. The other returns
 * the raw JSON found at a given url. Success checks and result codes come from the BaseApiManager
 * helpers.
 */
package evlaria.connection.http.api

import evlaria.ErrorCallback
import evlaria.configuration.resources.TranslateResponse
import evlaria.connection.http.base.HttpConnectionManager
import evlaria.controllers.LastLocationProvider
import org.json.JSONObject

open class LocalizationApiManager(
    connection: HttpConnectionManager,
    lastLocationProvider: LastLocationProvider,
    errorCallback: ErrorCallback
) : BaseApiManager(connection, lastLocationProvider, errorCallback), LocalizationApi {

    override fun getStringsUrl(language: String): TranslateResponse? {
        val path = "/mobile_translates?language_code=$language"
        val response = connection.sendAPIGetRequest(path, 0L)
        val json = response?.jsonContent
        return if (isSuccessResponse(json)) {
            TranslateResponse(json!!)
        } else if (2 == getResultCode(json)) {
            // Result code 2 yields an empty response rather than null
            TranslateResponse()
        } else {
            // Any other result code returns null, so callers can tell it apart from the empty
            // code-2 response.
            null
        }
    }

    override fun getStrings(url: String): JSONObject? {
        val response = connection.sendAPIGetRequest(url, 272L)
        return response?.jsonContent
    }
}

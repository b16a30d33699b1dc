/*
 * Declares how translated strings are fetched: first a URL for a language, then the JSON at that
 * URL. Either call may return null.
 */
package evlaria.connection.http.api

import evlaria.configuration.resources.TranslateResponse
import org.json.JSONObject

interface LocalizationApi {
    companion object {
        const val STRINGS_PATH = "/mobile_translates"
    }

    fun getStringsUrl(language: String): TranslateResponse?
    fun getStrings(url: String): JSONObject?

    interface Parameters {
        companion object {
            const val LANGUAGE = "language_code"
        }
    }

    interface ResponseCodes {
        companion object {
            const val TRANSLATION_NOT_AVAILABLE = 2
        }
    }
}

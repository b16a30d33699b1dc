/*
 * Holds the localization descriptor read from the "translate" object of a response: language code,
 * strings url and update time. All three default to empty strings. The instance counts as empty
 * only when all three are empty. Equality and hashing compare the three fields by value.
 */
package evlaria.configuration.resources

import org.json.JSONObject

class TranslateResponse(jsonObject: JSONObject) {

    /**
     * Builds an instance with all three fields empty.
     */
    constructor() : this(JSONObject())

    var languageCode: String = ""
    var url: String = ""
    var updated: String = ""

    init {
        populateFrom(jsonObject)
    }

    fun isEmpty(): Boolean {
        // A single non-empty field, such as only updated, makes the response non-empty.
        return languageCode.isEmpty() && url.isEmpty() && updated.isEmpty()
    }

    fun isNotEmpty(): Boolean {
        return !isEmpty()
    }

    override fun toString(): String {
        return "TranslateResponse(languageCode='$languageCode', url='$url', updated='$updated')"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TranslateResponse

        if (languageCode != other.languageCode) return false
        if (url != other.url) return false
        if (updated != other.updated) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the same three fields as equals with the multiplier 31, so equal instances hash
        // alike.
        var result = languageCode.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + updated.hashCode()
        return result
    }

    companion object {
        const val JSON_FIELD_NAME_TRANSLATE = "translate"

        const val JSON_FIELD_NAME_LANGUAGE = "language_code"
        const val JSON_FIELD_NAME_URL = "url"
        const val JSON_FIELD_NAME_UPDATED = "updated_at"
    }

    private fun populateFrom(jsonObject: JSONObject) {
        // A missing "translate" object leaves every field empty, and missing inner fields become
        // "" through optString.
        jsonObject.optJSONObject(JSON_FIELD_NAME_TRANSLATE)?.let {
            languageCode = it.optString(JSON_FIELD_NAME_LANGUAGE)
            url = it.optString(JSON_FIELD_NAME_URL)
            updated = it.optString(JSON_FIELD_NAME_UPDATED)
        }
    }
}

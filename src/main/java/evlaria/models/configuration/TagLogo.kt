/*
 * Holds one tag's logo URL parsed from JSON; missing keys give tag id 0 and an empty URL.
 */
package evlaria.models.configuration

import org.json.JSONObject

data class TagLogo(val tagId: Long, val logoUrl: String) {
    companion object {
        const val PARAM_NAME_ID = "tag_id"
        const val PARAM_NAME_LOGO = "logo"
    }

    constructor(json: JSONObject) : this(
        tagId = json.optLong(PARAM_NAME_ID),
        logoUrl = json.optString(PARAM_NAME_LOGO)
    )
}

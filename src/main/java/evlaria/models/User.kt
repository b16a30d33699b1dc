package evlaria.models

import org.json.JSONObject

/**
 * The logged-in driver, as the server sends it in the login response's "user" object.
 */
data class User(
    override val id: Long,
    override val name: String?,
    override val phone: String?,
    override val email: String?,
    override val status: String?,
    override val subStatus: String?,
    override val imageUrl: String?,
    override val isAdmin: Boolean,
    override val isBeta: Boolean,
    override val isDebug: Boolean
) : BringgUser {

    /** Missing or JSON-null texts become null, missing flags false. */
    constructor(json: JSONObject) : this(
        json.optLong("id"),
        json.text("name"),
        json.text("phone"),
        json.text("email"),
        json.text("status"),
        json.text("sub_status"),
        json.text("profile_image"),
        json.optBoolean("admin"),
        json.optBoolean("beta"),
        json.optBoolean("debug")
    )

    private companion object {
        fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key)
    }
}

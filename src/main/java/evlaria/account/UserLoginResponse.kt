/*
 * Parses a login response JSON object into the signed-in user, the session token and the
 * configuration object, all during construction. Parsing is lenient: a missing user object leaves
 * every field null, and a failure in the User constructor is logged and leaves user null while
 * token and config are still read.
 */
package evlaria.account

import android.annotation.SuppressLint
import android.util.Log
import evlaria.models.User
import org.json.JSONObject

class UserLoginResponse(jsonObject: JSONObject) {
    companion object {
        const val TAG = "UserLoginResponse"
        const val JSON_FIELD_NAME_USER = "user"
        const val JSON_FIELD_NAME_CONFIG = "configuration"
    }

    var user: User? = null
    var config: JSONObject? = null
    /** The session token, sent in the user object as "authentication_token". */
    var token: String? = null

    init {
        parseJson(jsonObject)
    }

    /**
     * True only when both user and config were parsed; the token is not checked.
     */
    val isValid: Boolean
        get() = null != user && null != config

    @SuppressLint("LogNotBringg")
    private fun parseJson(json: JSONObject) {
        val userJson = json.optJSONObject(JSON_FIELD_NAME_USER)
        if (null == userJson) {
            Log.e(TAG, "parseJson: json is null")
            return
        }
        // An absent or empty token becomes null rather than an empty string.
        token = userJson.optString("authentication_token").ifEmpty { null }
        try {
            user = User(userJson)
        } catch (e: Exception) {
            Log.e(TAG, "parseJson: parsing failure", e)
        }
        config = json.optJSONObject(JSON_FIELD_NAME_CONFIG)
    }

    override fun toString(): String {
        return "UserLoginResponse(" +
                "user=" + user +
                ", config=" + config +
                ')'
    }
}

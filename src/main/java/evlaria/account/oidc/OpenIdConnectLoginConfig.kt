/*
 * Holds one OpenID Connect login configuration, filled by Gson from discovery JSON and passed
 * between Android components as a Parcelable.
 */
package evlaria.account.oidc

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import evlaria.util.annotations.Mockable
import kotlinx.parcelize.Parcelize

/**
 * Hold OpenID Connect login configuration
 */
@Parcelize
@Mockable
data class OpenIdConnectLoginConfig(
        @SerializedName("client_id")
        val clientId: String = "",
        @SerializedName("redirect_uris")
        val redirectUris: List<String> = listOf(),
        @SerializedName("post_logout_redirect_uris")
        val logoutRedirectUris: List<String> = listOf(),
        @SerializedName("issuer")
        val issuer: String = "",
        @SerializedName("merchant_uuid")
        var merchantUuid: String = "",
        @SerializedName("region")
        var region: String = ""
) : Parcelable {

    /**
     * Every string must be non-empty and both URI lists must hold at least one entry. Because of
     * the defaults, any field missing from the JSON makes the config invalid; for example, an
     * absent region fails.
     */
    fun isValid(): Boolean {
        return !(clientId.isEmpty() || redirectUris.isEmpty() || logoutRedirectUris.isEmpty()
                || issuer.isEmpty() || merchantUuid.isEmpty() || region.isEmpty())
    }
}

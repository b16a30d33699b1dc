/*
 * Parses the merchant list of a login response once, at construction, into LoginMerchant entries.
 * Each merchant object yields its id, uuid, region, a display name marked for test merchants, and
 * an optional OIDC config taken from its first "oidc" entry. Entries lacking a region or uuid are
 * logged and dropped.
 */
package evlaria.account

import androidx.annotation.VisibleForTesting
import com.google.gson.JsonSyntaxException
import evlaria.account.oidc.OpenIdConnectLoginConfig
import evlaria.gson.util.GsonUtil
import evlaria.logging.BringgLog
import evlaria.util.annotations.Mockable
import evlaria.util.ext.StringExtensions
import org.json.JSONArray
import org.json.JSONObject

@Mockable
class MerchantsLoginResponse(jsonObject: JSONObject) {

    /**
     * A missing or non-array merchants_data gives an empty list, so hasSingleMerchant then returns
     * false.
     */
    val merchants: List<LoginMerchant> = parseMerchants(jsonObject.optJSONArray(KEY_MERCHANTS_DATA))

    open fun hasSingleMerchant(): Boolean {
        return merchants.size == 1
    }

    @VisibleForTesting
    open fun parseOIDCConfig(json: JSONObject, uuid: String, reg: String): OpenIdConnectLoginConfig? {
        // return the first OIDC config
        json.optJSONArray("oidc")?.optJSONObject(0)?.let {
            // A blank merchantUuid or region in the config is filled from the merchant's own
            // fields. Malformed config JSON is logged and yields null instead of failing the whole
            // parse.
            return try {
                GsonUtil.fromJson(it.toString(), OpenIdConnectLoginConfig::class.java).apply {
                    if (this.merchantUuid.isEmpty()) this.merchantUuid = uuid
                    if (this.region.isEmpty()) this.region = reg
                }
            } catch (e: JsonSyntaxException) {
                BringgLog.error(TAG, "error deserializing oidc config [json=$it]")
                null
            }
        }
        return null
    }

    internal fun parseMerchants(merchantsArr: JSONArray?): List<LoginMerchant> {
        if (merchantsArr == null) {
            return emptyList()
        }

        val merchantsResponse: MutableList<LoginMerchant> = ArrayList(merchantsArr.length())

        for (i in 0 until merchantsArr.length()) {
            // Elements that are not JSON objects are skipped without logging.
            val merchantJson = merchantsArr.optJSONObject(i)
            if (merchantJson != null) {
                val id = merchantJson.optLong("id")
                val uuid = merchantJson.optString("uuid")
                val name = getMerchantName(merchantJson)
                val region = merchantJson.optString("region")
                // The OIDC config is parsed before validation, so it is built even for entries
                // that are then dropped.
                val oidcLoginConfig = parseOIDCConfig(merchantJson, uuid, region)

                if (StringExtensions.isNullOrEmpty(region) || StringExtensions.isNullOrEmpty(uuid)) {
                    BringgLog.error(TAG, "got invalid merchant, $merchantJson")
                } else {
                    merchantsResponse.add(LoginMerchant(id, uuid, name, region, oidcLoginConfig))
                }
            }
        }

        return merchantsResponse
    }

    private fun getMerchantName(merchantJson: JSONObject): String {
        var merchantName = merchantJson.optString("name")
        // A missing type counts as production, and only type 1 appends the suffix; for example,
        // name "Store" with type 1 becomes "Store [TEST]".
        val isTest = merchantJson.optInt("type", MERCHANT_TYPE_PRODUCTION) == MERCHANT_TYPE_TEST
        if (isTest) {
            merchantName = "$merchantName$MERCHANT_NAME_TEST_POSTFIX"
        }
        return merchantName
    }

    companion object {
        const val KEY_MERCHANTS_DATA = "merchants_data"
        const val MERCHANT_TYPE_PRODUCTION = 0
        const val MERCHANT_TYPE_TEST = 1
        const val MERCHANT_NAME_TEST_POSTFIX = " [TEST]"

        private val TAG = MerchantsLoginResponse::class.java.simpleName
    }
}

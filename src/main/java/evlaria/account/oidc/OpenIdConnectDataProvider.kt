package evlaria.account.oidc

/**
 * Null covers both failure and no configuration found, so callers cannot tell them apart.
 */
interface OpenIdConnectDataProvider {

    /**
     // Gets Openid connect configuration
     //
     // @param merchantUuid to discover
     // @param application to discover
     // @return Open id connect configuration for specified merchant or null
     //
    */
    fun getOpenIdConnectLoginConfig(merchantUuid: String, application: String): OpenIdConnectLoginConfig?
}

package evlaria.driver.model.result

import evlaria.account.LoginError
import evlaria.account.LoginMerchant
import evlaria.account.oidc.OpenIdConnectLoginConfig

/**
 * Outcome of a driver login, one case per LoginCallback outcome: the account may need a merchant
 * choice (MultipleMerchants) or an SSO login (ShouldLoginWithSSO) instead of succeeding.
 */
sealed class DriverLoginResult {
    data object Success : DriverLoginResult()
    data class MultipleMerchants(val merchants: List<LoginMerchant>) : DriverLoginResult()
    data class ShouldLoginWithSSO(val config: OpenIdConnectLoginConfig) : DriverLoginResult()
    data class Error(val error: LoginError) : DriverLoginResult()
}

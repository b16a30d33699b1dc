package evlaria.customer

import evlaria.account.LoginCallback

/**
 * vital dependencies for "customer as a driver" functionality
 */
interface ActiveCustomerLoginActions {
    fun login(token: String, secret: String, region: String, callback: LoginCallback)
    /**
     * logout takes no callback, so callers get no result.
     */
    fun logout()
}

/*
 * Holds the outcome of one login call and decides whether a failed attempt may be retried in
 * another region.
 */
package evlaria.account

import evlaria.util.annotations.Mockable

@Mockable
internal data class LoginResponse @JvmOverloads constructor(val user: UserLoginResponse? = null, val merchants: MerchantsLoginResponse? = null, val error: LoginError? = null) {
    val success: Boolean
        get() = user?.isValid ?: false

    fun isError() = error != null

    /**
     * For example, CONNECTIVITY gives true, while TIMEOUT, LOCKED or INVALID_CREDENTIALS give
     * false.
     */
    fun allowToSwitchRegion(): Boolean {
        if (!isError()) {
            return false
        }

        // if server returned errors then we cannot switch regions
        return error == LoginError.UNKNOWN || error == LoginError.CONNECTIVITY
    }
}

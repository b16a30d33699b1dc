/*
 * Lists login outcomes; success() is true only for SUCCESS, false for every FAILED_ value.
 */
package evlaria.models.enums

enum class LoginResult {
    SUCCESS,
    FAILED_INVALID_USER_CREDENTIALS,
    FAILED_INVALID_CONFIGURATION_ERROR,
    FAILED_INVALID_USER_ERROR,
    FAILED_NETWORK_ERROR,
    FAILED_TO_LOGIN;

    fun success(): Boolean = this == SUCCESS
}

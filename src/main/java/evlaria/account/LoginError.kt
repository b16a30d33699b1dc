/*
 * Lists the possible reasons a login failed, passed to onLoginFailed.
 */
package evlaria.account

enum class LoginError {
    CANCELED, CONNECTIVITY, TIMEOUT, INVALID_CREDENTIALS, INVALID_REGION, INVALID_RESPONSE, UNAUTHORIZED_AS_DRIVER, LOCKED, UNKNOWN, OPEN_ID_CONNECT
}

/*
 * Receives a LoginResponse once a login request completes.
 */
package evlaria.account

internal interface LoginResultCallback {
    fun onLoginResult(result: LoginResponse)
}

/*
 * Performs one blocking login call and returns its mapped response.
 */
package evlaria.account

internal interface LoginResponseFetcher {
    fun login(credentials: String, validation: String, merchantUuid: String?): LoginResponse
}

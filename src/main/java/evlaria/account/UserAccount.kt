package evlaria.account

import evlaria.models.User

/**
 * The signed-in account: its user, its session credentials and its region.
 */
internal interface UserAccount {

    /** The signed-in user, or null when nobody is signed in. */
    fun currentUser(): User?

    /** The credentials of the current session, or null when there is no session. */
    fun currentSession(): UserCredentials?

    fun updateRegion(region: String)

    /** Forgets the signed-in user and the session. */
    fun clearCurrentUser()

    /** Signs in the user of [loginResponse] in [region]; the outcome goes to [callback]. */
    fun loginWithResponse(region: String, loginResponse: LoginResponse, callback: LoginCallback)
}

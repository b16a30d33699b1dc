/*
 * Callbacks for login, logout and authentication errors; login also passes region, user and
 * configuration.
 */
package evlaria.account

import evlaria.models.User
import evlaria.models.configuration.Configuration

internal interface LoginStateListener {
    fun onUserLoggedIn(region: String, user: User, configuration: Configuration)
    fun onLoggedOut()
    fun onAuthenticationError()
}

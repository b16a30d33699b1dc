package evlaria.providers

import evlaria.account.UserCredentials
import evlaria.models.User

/**
 * Both lookups are nullable, so callers must handle an absent user.
 */
interface LocalUserProvider {
    fun getUserCredentials(): UserCredentials?
    fun getCurrentUser(): User?
}

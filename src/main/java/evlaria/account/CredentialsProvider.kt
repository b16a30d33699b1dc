/*
 * Exposes the stored credentials, an authentication token, both nullable, and a non-null user id.
 */
package evlaria.account

@Suppress("unused")
interface CredentialsProvider {
    val credentials: String?
    val userId: Long

    fun getAuthenticationToken(): String?
}

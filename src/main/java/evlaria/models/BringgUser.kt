/*
 * Declares read-only user data: a non-null id and flags, with nullable profile and status fields.
 */
package evlaria.models

interface BringgUser {
    val id: Long
    val name: String?
    val phone: String?
    val email: String?
    val status: String?
    val subStatus: String?
    val imageUrl: String?
    val isAdmin: Boolean
    val isBeta: Boolean
    val isDebug: Boolean
}

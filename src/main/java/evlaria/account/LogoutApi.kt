/*
 * Contract for one logout action that takes no arguments and returns nothing.
 */
package evlaria.account

interface LogoutApi {
    fun logout()
}

/*
 * Callback contract with a single method signalling that the user left home.
 */
package evlaria.listeners

interface OnLeftHomeListener {
    fun onUserLeftHome()
}

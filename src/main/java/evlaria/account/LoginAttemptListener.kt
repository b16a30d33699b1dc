/*
 * Listener notified when a login attempt has finished.
 */
package evlaria.account

interface LoginAttemptListener {
    fun onLoginAttemptDone()
}

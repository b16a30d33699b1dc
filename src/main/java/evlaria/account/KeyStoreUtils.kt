package evlaria.account

/**
 * Key-store helpers of the credentials actions ([CredentialsActionsProvider]).
 */
object KeyStoreUtils {

    /**
     * Called when the key-store key cannot be used because the user has not authenticated yet
     * (fingerprint or device unlock), so the app can ask for it and try again.
     */
    fun interface OnUserNotAuthenticatedCallback {
        fun onUserNotAuthenticated()
    }
}

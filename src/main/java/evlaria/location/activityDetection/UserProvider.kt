package evlaria.location.activityDetection

/**
 * The signed-in user's id, 0 when nobody is signed in.
 */
interface UserProvider {
    fun getUserId(): Long
}

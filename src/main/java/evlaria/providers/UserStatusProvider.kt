package evlaria.providers

/**
 * The user's current activity, as a Play services DetectedActivity type (0 in vehicle, 3 still...).
 */
interface UserStatusProvider {
    fun getCurrentUserActivity(): Int
}

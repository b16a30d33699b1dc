package evlaria.location.updates

/**
 * Works out the location update params from the current state, and is told when the base frequency
 * they depend on has changed.
 */
interface LocationFrequencyCallback {
    fun onLocationUpdateBaseFrequencyChanged()

    fun createLocationUpdateParams(): LocationUpdateParams
}

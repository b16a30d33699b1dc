package evlaria.account

/**
 * Told once a refresh of the endpoint configuration has finished, whether or not anything changed.
 */
fun interface EndPointChangeListener {
    fun onEndpointSaved()
}

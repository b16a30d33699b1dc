package evlaria.account

/**
 * Internal listener for region changed event
 */
internal interface RegionChangedListener {

    /**
     * Update the information related to the current region
     */
    fun onRegionChanged(region: String)

}

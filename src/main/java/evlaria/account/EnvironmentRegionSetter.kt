/*
 * Sets a region, or moves to the next region, which may return null.
 */
package evlaria.account

interface EnvironmentRegionSetter {
    fun setRegion(region: String)
    fun switchToNextRegion(): String?
}

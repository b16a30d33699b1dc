/*
 * Exposes the region as a single plain string property.
 */
package evlaria.providers

interface RegionProvider {
    val region: String
}

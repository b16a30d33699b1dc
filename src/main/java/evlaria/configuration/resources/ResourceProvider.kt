/*
 * Declares the lookup that returns a translated string for a key.
 */
package evlaria.configuration.resources

interface ResourceProvider {

    fun getString(key: String): String

}

/*
 * Declares the async refresh and in-memory reset of translated strings.
 */
package evlaria.configuration.resources

interface ResourceUpdater {

    fun updateStrings(onSuccess: (() -> Unit)? = null, onFailure: (Throwable) -> Unit)

    fun clearStrings()

}

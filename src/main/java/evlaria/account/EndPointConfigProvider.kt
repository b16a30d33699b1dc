package evlaria.account

/**
 * Resolves the base API URL of a region.
 */
interface EndPointConfigProvider {
    fun getApiUrl(region: String): String
}

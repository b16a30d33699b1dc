package evlaria.account

import evlaria.connection.enums.BringgEnvironment
import evlaria.connection.http.api.ApiManager
import evlaria.connection.http.models.ServerConfig
import evlaria.customer.SdkSettings

/**
 * The server addresses for a region. When the SDK settings name the servers (apiUrl and
 * realtimeUrl), that one local server serves every region; otherwise the region's entry in the
 * stored config of the store's environment is used, and the production API when there is none.
 * API URLs are the server's API host followed by "/api".
 */
open class EndPointConfig(private val environmentStore: EnvironmentStore, private val sdkSettings: SdkSettings?) : EndPointConfigProvider {

    /** The servers of the current region. */
    val selectedServerConfig: ServerConfig?
        get() = getServerConfig(environmentStore.region)

    /** The API URL of the current region. */
    fun getApiEndpoint(): String = getApiUrl(environmentStore.region)

    override fun getApiUrl(region: String): String =
        getServerConfig(region)?.apiEndpoint?.let { it + API_PATH } ?: ApiManager.BASE_API_URL_PRODUCTION

    /** Null when no realtime server is known for the region. */
    fun getRealtimeUrl(region: String): String? = getServerConfig(region)?.realtimeEndpoint

    /** True when the SDK settings name the server, which then serves one region only. */
    fun isLocal(region: String): Boolean = sdkSettings?.getBringgApiUrl() != null

    private fun getServerConfig(region: String): ServerConfig? {
        val apiUrl = sdkSettings?.getBringgApiUrl()
        if (apiUrl != null) {
            return ServerConfig(region, apiUrl, sdkSettings?.getBringgRealtimeUtl())
        }
        val environment = environmentStore.environment.let { if (it.isLocal()) BringgEnvironment.default() else it }
        return environmentStore.getEnvironmentConfig(environment)?.getServerConfigByRegion(region)
    }

    private companion object {
        const val API_PATH = "/api"
    }
}

package evlaria.configuration

import evlaria.ApiConfigProvider
import evlaria.connection.http.api.ConfigurationApi
import evlaria.logging.BringgLog
import evlaria.models.configuration.ApiKeyConfig
import evlaria.models.configuration.Configuration
import evlaria.providers.ConfigProvider
import evlaria.storage.kvs.KeyValueStorage
import evlaria.util.Executors
import org.json.JSONObject

/**
 * The merchant's configuration as the server last sent it (at login or on request), kept in
 * [storage] so that it outlives the process. Every change is posted to [changeNotifier].
 */
internal class SdkConfigurationStore(
    private val storage: KeyValueStorage,
    private val executors: Executors,
    private val changeNotifier: ConfigChangeNotifier
) : ConfigProvider, ApiConfigProvider, ConfigurationUpdater, RemoteConfigurationUpdater {

    /** Set once the API exists; the configuration is fetched through it. */
    lateinit var configurationApi: ConfigurationApi

    @Volatile
    private var current: Configuration = storage.getString(KEY_CONFIGURATION)
        .takeIf { it.isNotEmpty() }?.let { Configuration(JSONObject(it)) } ?: Configuration()

    override fun getConfiguration(): Configuration = current

    override fun updateConfiguration(jsonConfig: JSONObject) {
        val old = current
        current = Configuration(jsonConfig)
        storage.save(KEY_CONFIGURATION, jsonConfig.toString())
        changeNotifier.onConfigUpdate(old, current)
    }

    override fun updateAppConfigurationFromRemote() {
        executors.network().execute {
            // answered like the login: {"success": true, "configuration": {...}}
            val config = configurationApi.getConfiguration()?.optJSONObject("configuration")
            if (config == null) {
                BringgLog.error(TAG, "failed to fetch the configuration")
            } else {
                BringgLog.info(TAG, "configuration updated from remote")
                updateConfiguration(config)
            }
        }
    }

    /** Forgets the configuration, e.g. on logout. */
    fun clear() {
        val old = current
        storage.remove(KEY_CONFIGURATION)
        current = Configuration()
        changeNotifier.onConfigUpdate(old, current)
    }

    override fun getApiKeyConfig(): ApiKeyConfig = current.apiKeyConfig

    override fun isWaitForAcceptReply(): Boolean = current.isWaitForAcceptReply

    override fun isEnableLongProcessRequest(): Boolean = current.isEnableLongProcessRequest

    private companion object {
        const val TAG = "SdkConfigurationStore"
        const val KEY_CONFIGURATION = "merchant_configuration"
    }
}

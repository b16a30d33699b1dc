package evlaria.account

import evlaria.connection.enums.BringgEnvironment
import evlaria.connection.http.models.EnvironmentConfig
import evlaria.providers.RegionProvider
import evlaria.storage.kvs.KeyValueStorage
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the region list of each environment, as last fetched by EndpointsFetcher, and the region
 * the SDK works in, both in [storage] so that they outlive the process. [environment] is the
 * environment the SDK runs against.
 */
open class EnvironmentStore @JvmOverloads constructor(
    private val storage: KeyValueStorage,
    val environment: BringgEnvironment = BringgEnvironment.default()
) : RegionProvider {

    private val configs = ConcurrentHashMap<BringgEnvironment, EnvironmentConfig>()

    fun updateEnvironmentConfig(environment: BringgEnvironment, environmentConfig: EnvironmentConfig) {
        configs[environment] = environmentConfig
        storage.save(CONFIG_KEY_PREFIX + environment.value, environmentConfig.json.toString())
    }

    /** The stored config of [environment], null until one was fetched. */
    fun getEnvironmentConfig(environment: BringgEnvironment): EnvironmentConfig? =
        configs[environment] ?: storage.getString(CONFIG_KEY_PREFIX + environment.value)
            .takeIf { it.isNotEmpty() }
            ?.let { EnvironmentConfig(JSONObject(it)) }
            ?.also { configs[environment] = it }

    /**
     * The chosen region; until one is chosen, the default region of [environment]'s config (of
     * the default environment's for a local one).
     */
    override var region: String
        get() = storage.getString(REGION_KEY).ifEmpty {
            (getEnvironmentConfig(if (environment.isLocal()) BringgEnvironment.default() else environment)
                ?: EnvironmentConfig()).defaultRegion
        }
        set(value) = storage.save(REGION_KEY, value)

    private companion object {
        const val CONFIG_KEY_PREFIX = "environment_config_"
        const val REGION_KEY = "environment_region"
    }
}

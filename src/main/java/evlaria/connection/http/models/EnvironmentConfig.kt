/*
 * Holds a default region name and a map from region name to ServerConfig, built empty, copied from
 * another instance, or parsed from a JSON object whose "regions" entries become ServerConfig
 * objects. Callers look up regions by name, list them, or add and replace entries with
 * setServerList. Equality and hashing use only the default region and the region map, never the
 * raw json.
 */
package evlaria.connection.http.models

import evlaria.util.annotations.Mockable
import org.json.JSONObject

@Mockable
data class EnvironmentConfig(
    val defaultRegion: String,
    private val regionConfigurations: MutableMap<String, ServerConfig>,
    val json: JSONObject
) {

    constructor(environmentConfig: EnvironmentConfig): this(
        environmentConfig.defaultRegion,
        environmentConfig.regionConfigurations,
        environmentConfig.json
    )
    constructor() : this(DEFAULT_REGION, mutableMapOf(), JSONObject())

    /**
     * The default region falls back to DEFAULT_REGION when "default_region" is absent, and the map
     * starts empty so the body below can fill it.
     */
    constructor(jsonObject: JSONObject) : this(
        defaultRegion = jsonObject.optString(DEFAULT_REGION_FIELD_NAME, DEFAULT_REGION),
        regionConfigurations = mutableMapOf<String, ServerConfig>(),
        json = jsonObject
    ) {
        val jsonRegionConfigs = jsonObject.optJSONObject(REGIONS_FIELD_NAME)

        jsonRegionConfigs?.let {
            val iterator = it.keys()
            while(iterator.hasNext()) {
                val region = iterator.next()
                // optJSONObject yields null for a value that is not an object, so such regions are
                // skipped.
                val jsonServerDetails = it.optJSONObject(region)

                jsonServerDetails?.let { someDetails ->
                    val config = ServerConfig(region, someDetails)
                    // A region whose config fails hasAllUrls is dropped, so isRegionExists returns
                    // false for it.
                    if(config.hasAllUrls()) {
                        regionConfigurations[region] = config
                    }
                }
            }
        }
    }

    fun isRegionExists(region: String): Boolean = regionConfigurations.containsKey(region)

    fun getServerConfigurations(): Collection<ServerConfig> {
        // Returns a snapshot list, so callers cannot change the map through it.
        return ArrayList(regionConfigurations.values)
    }

    fun getServerConfigByRegion(region: String): ServerConfig? = regionConfigurations[region]

    fun hasRegions() = regionConfigurations.isNotEmpty()
    /**
     * Each config is keyed by its own region, so an existing entry is replaced, other entries are
     * kept, and for duplicates in the list the last one wins.
     */
    fun setServerList(serverList: Collection<ServerConfig>) {
        for (config in serverList) {
            val region = config.region
            regionConfigurations[region] = config
        }
    }

    // json does not take part in equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EnvironmentConfig

        if (defaultRegion != other.defaultRegion) return false
        // Map equality compares entries with ServerConfig.equals.
        if (regionConfigurations != other.regionConfigurations) return false

        return true
    }

    override fun hashCode(): Int {
        var result = defaultRegion.hashCode()
        result = 31 * result + regionConfigurations.hashCode()
        return result
    }

    companion object {

        private const val REGIONS_FIELD_NAME = "regions"

        private const val DEFAULT_REGION_FIELD_NAME = "default_region"

        /**
         * Used when the JSON lacks "default_region" and by the no-argument constructor.
         */
        private const val DEFAULT_REGION = "us-east-1"
    }
}

/*
 * Holds the auto-arrive and auto-leave feature modes and optional API and realtime URLs. Instances
 * can only be created through Builder because the constructor is private. URLs are stored as given
 * and normalized each time a getter reads them.
 */
package evlaria.customer

class SdkSettings private constructor( val autoArriveWaypoint: FeatureMode, val autoLeaveWaypoint: FeatureMode,private val apiUrl: String?, private val realtimeUrl: String?)  {
    enum class FeatureMode {
        ENABLED,
        DISABLED,
        USE_CONFIGURATION
    }



    class Builder {
        var apiUrl: String? = null
        var realtimeUrl: String? = null

        /**
         * Both modes default to USE_CONFIGURATION unless a setter is called.
         */
        private var autoArriveWaypoint: FeatureMode = FeatureMode.USE_CONFIGURATION
        private var autoLeaveWaypoint: FeatureMode  = FeatureMode.USE_CONFIGURATION

        fun autoArriveByLocation(featureMode: FeatureMode) : Builder {
            autoArriveWaypoint = featureMode
            return this
        }

        fun autoLeaveByLocation(featureMode: FeatureMode) : Builder {
            autoLeaveWaypoint = featureMode
            return this
        }

        /**
         * Unlike the mode setters, this returns Unit, so it cannot be chained, and both URLs are
         * set together.
         */
        fun urls(apiUrl: String, realtimeUrl: String) {
            this.apiUrl = apiUrl
            this.realtimeUrl = realtimeUrl
        }

        @JvmName("build")
        fun build() : SdkSettings {
            return SdkSettings(autoArriveWaypoint, autoLeaveWaypoint, apiUrl, realtimeUrl)
        }
    }

    /**
     * Null stays null, and a value that already starts with "http" is returned unchanged.
     */
    fun normalizeUrl(url: String?) : String? {
        return url?.let {
            // accept URLs given without a scheme by prefixing "https://"
            if (!it.startsWith("http"))
                "https://$it" else it
        }
    }

    fun getBringgApiUrl() : String? {
        return normalizeUrl(apiUrl)
    }

    fun getBringgRealtimeUtl() : String? {
        return normalizeUrl(realtimeUrl)
    }

    companion object
}

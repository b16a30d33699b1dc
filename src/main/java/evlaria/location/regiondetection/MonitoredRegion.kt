/*
 * Describes a circular region by center, radius, transition type and expiration time, with a
 * callback for changes; the monitorOnce argument is exposed through the overridable isMonitorOnce.
 */
package evlaria.location.regiondetection

open class MonitoredRegion(open val id: String,
                           open val transitionType: Int,
                           open val lat: Double,
                           open val lng: Double,
                           open val radius: Int,
                           open val expirationTime: Long,
                           monitorOnce: Boolean,
                           open val onRegionChangedCallback: OnRegionChangedCallback) {
    open val isMonitorOnce: Boolean = monitorOnce

    interface OnRegionChangedCallback {
        fun onRegionChanged()
    }
}

/*
 * Reads geofence radii and the smart-alerts flag from a JSON object once, at construction, falling
 * back to defaults for missing or unusable keys. The no-argument constructor passes an empty
 * object, so every value takes its default.
 */
package evlaria.configuration

import org.json.JSONObject

class GeofenceConfig @JvmOverloads constructor(
        json: JSONObject = JSONObject()
) : GeofenceConfiguration
{
    companion object
    {
        const val PARAM_NAME_CHECKOUT_GEOFENCE_ALERT_DISTANCE = "checkout_geofence_alert_distance"
        const val PARAM_NAME_CHECKIN_GEOFENCE_ALERT_DISTANCE = "checkin_geofence_alert_distance"
        const val PARAM_NAME_HOME_CHECKIN_GEOFENCE_ALERT_DISTANCE = "home_checkin_geofence_alert_distance"
        const val PARAM_NAME_HOME_CHECKOUT_GEOFENCE_ALERT_DISTANCE = "home_checkout_geofence_alert_distance"
        const val PARAM_NAME_USE_SMART_GEOFENCE_ALERTS = "use_smart_geofence_alerts"

        const val DEFAULT_GEOFENCE_CHECKIN_RADIUS = 150
        const val DEFAULT_GEOFENCE_CHECKOUT_RADIUS = 200
        const val DEFAULT_USE_SMART_GEOFENCE_LOGIC = true
    }

    // optInt yields the default when the key is absent or its value can't be read as a number.
    override val checkoutGeofenceRadius = json.optInt(PARAM_NAME_CHECKOUT_GEOFENCE_ALERT_DISTANCE, DEFAULT_GEOFENCE_CHECKOUT_RADIUS)
    override val checkInGeofenceRadius = json.optInt(PARAM_NAME_CHECKIN_GEOFENCE_ALERT_DISTANCE, DEFAULT_GEOFENCE_CHECKIN_RADIUS)
    // Home radii reuse the general defaults, e.g. a missing home check-in key gives 150.
    override val homeCheckInRadius = json.optInt(PARAM_NAME_HOME_CHECKIN_GEOFENCE_ALERT_DISTANCE, DEFAULT_GEOFENCE_CHECKIN_RADIUS)
    override val homeCheckoutRadius = json.optInt(PARAM_NAME_HOME_CHECKOUT_GEOFENCE_ALERT_DISTANCE, DEFAULT_GEOFENCE_CHECKOUT_RADIUS)
    private val smartAlertsEnabled = json.optBoolean(PARAM_NAME_USE_SMART_GEOFENCE_ALERTS, DEFAULT_USE_SMART_GEOFENCE_LOGIC)

    override fun useSmartAlerts(): Boolean = smartAlertsEnabled

}

/*
 * Read-only check-in/checkout radii, general and home, plus smart-alerts flag.
 */
package evlaria.configuration

interface GeofenceConfiguration
{
    val homeCheckInRadius: Int
    val homeCheckoutRadius: Int
    val checkInGeofenceRadius: Int
    val checkoutGeofenceRadius: Int
    fun useSmartAlerts(): Boolean
}

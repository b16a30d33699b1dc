package evlaria.location.regiondetection.rules

/**
 * The automatic waypoint actions a geofence can be set up for.
 */
enum class GeofenceRule {
    CHECK_IN,
    CHECK_OUT
}

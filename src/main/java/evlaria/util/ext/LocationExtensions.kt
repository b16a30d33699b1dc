package evlaria.util.ext

import evlaria.util.LocationUtil

object LocationExtensions {

    /** Both coordinates set (see [LocationUtil.isValidCoordinate]) and within the world's range. */
    @JvmStatic
    fun isValid(latitude: Double, longitude: Double): Boolean =
        latitude in -90.0..90.0 && longitude in -180.0..180.0 &&
                LocationUtil.isValidCoordinate(latitude) && LocationUtil.isValidCoordinate(longitude)
}

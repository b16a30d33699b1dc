package evlaria.controllers

import android.location.Location

/**
 * The driver's last known location, null until one is known.
 */
interface LastLocationProvider {
    val lastLocation: Location?
}

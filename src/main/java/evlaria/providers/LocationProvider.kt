package evlaria.providers

import evlaria.controllers.LastLocationProvider

/**
 * The device's last known location ([lastLocation], null when there is none yet), under the name
 * the beacon listener uses.
 */
interface LocationProvider : LastLocationProvider

/*
 * Declares address autocomplete and place-details lookups that report back through a
 * ResponseCallback.
 */
package evlaria.connection.http.api

import evlaria.connection.http.callbacks.ResponseCallback

interface GeocodeApi {
    fun getAddresses(address: String, callback: ResponseCallback)
    fun getPlaceDetails(placeId: String, callback: ResponseCallback)
}

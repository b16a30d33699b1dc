/*
 * Geocodes asynchronously: address text yields autocomplete results and a place id yields nullable
 * details, both via callbacks.
 */
package evlaria.providers

import evlaria.content.ResultCallback
import evlaria.models.AddressDetails
import evlaria.models.GeocodeAutoCompleteResults

interface GeocodeProvider {
    fun getAddresses(address: String, callback: ResultCallback<GeocodeAutoCompleteResults>)
    fun getPlaceDetails(placeId: String, callback: ResultCallback<AddressDetails?>)
}

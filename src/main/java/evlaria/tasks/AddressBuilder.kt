/*
 * Builds an address field by field through chainable setters, each returning the builder. It can
 * also fill several fields at once from an AddressDetails object. The setters are open and
 * addressDetails calls them, so an override also runs during bulk filling.
 */
package evlaria.tasks

import evlaria.models.AddressDetails
import evlaria.util.LocationUtil

@Suppress("unused", "MemberVisibilityCanBePrivate")
open class AddressBuilder {

    internal var lat: Double? = null
    internal var lng: Double? = null
    internal var address: String? = null
    internal var secondLineAddress: String? = null
    internal var city: String? = null

    internal var street: String? = null
    internal var houseNumber: String? = null
    internal var zipCode: String? = null

    /**
     * Copies coordinates only when both are valid, and copies strings only when they are
     * non-blank; otherwise the earlier value stays. For example, a blank city leaves city
     * unchanged. address and secondLineAddress are never taken from the details.
     */
    fun addressDetails(addressDetails: AddressDetails) = apply {
        val lat = addressDetails.lat
        val lng = addressDetails.lng
        if (LocationUtil.isValidCoordinate(lat) && LocationUtil.isValidCoordinate(lng)) {
            lat(lat).lng(lng)
        }

        addressDetails.city?.let {
            if (it.isNotBlank()) {
                city(it)
            }
        }
        addressDetails.street?.let {
            if (it.isNotBlank()) {
                street(it)
            }
        }
        addressDetails.houseNumber?.let {
            if (it.isNotBlank()) {
                houseNumber(it)
            }
        }
        // an already set zip code is not overwritten
        addressDetails.zipCode?.let {
            // If zipCode("123") was set earlier, a details zip of "456" is ignored and "123"
            // stays.
            if (zipCode.isNullOrBlank() && it.isNotBlank()) {
                zipCode(it)
            }
        }
    }

    open fun address(address: String?) = apply { this.address = address }
    open fun secondLineAddress(secondLineAddress: String?) =
        apply { this.secondLineAddress = secondLineAddress }

    open fun zipCode(zipCode: String?) = apply { this.zipCode = zipCode }
    open fun lat(lat: Double?) = apply { this.lat = lat }
    open fun lng(lng: Double?) = apply { this.lng = lng }
    open fun city(city: String) = apply { this.city = city }
    open fun street(street: String) = apply { this.street = street }
    open fun houseNumber(houseNumber: String) = apply { this.houseNumber = houseNumber }
}

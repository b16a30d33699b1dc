/*
 * Holds the customer details sent when creating a customer, with every field nullable and mapped
 * to a JSON key through Gson's SerializedName. The nested Builder collects values through chained
 * setters. It keeps the address-related values in its AddressBuilder parent and the rest in its
 * own fields, then build passes them all to the constructor. Any value never set stays null in the
 * request. CustomerActionsExecutor reads the email and phone of the built request to decide
 * whether to search before creating.
 */
package evlaria.content.customer

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import evlaria.gson.util.GsonUtil
import evlaria.models.enums.AddressType
import evlaria.tasks.AddressBuilder

/**
 * The SerializedName strings, not the Kotlin property names, are the keys Gson uses. Renaming a
 * property leaves the JSON unchanged, while editing a string changes the key.
 */
data class CreateCustomerRequest(

        @SerializedName("name")
        val name: String?,

        @SerializedName("address")
        val address: String?,

        @SerializedName("address_second_line")
        val addressSecondLine: String?,

        @SerializedName("location_name")
        var locationName: String?,

        @SerializedName("zipcode")
        var zipCode: String?,

        @SerializedName("email")
        val email: String?,

        @SerializedName("phone")
        val phone: String?,

        @SerializedName("image")
        val imageUrl: String?,

        @SerializedName("lat")
        val lat: Double?,

        @SerializedName("lng")
        val lng: Double?,

        @SerializedName("allow_sending_sms")
        val allowSendingSms: Boolean?,

        @SerializedName("address_type")
        var addressType: AddressType?,

        @SerializedName("city")
        val city: String?,

        @SerializedName("street")
        val street: String?,

        @SerializedName("house_number")
        val houseNumber: String?

) {

    /**
     * Converts this whole request, including null fields as GsonUtil handles them, into a Gson
     * JsonObject via GsonUtil.parseToJson.
     */
    fun toJson() : JsonObject {
        return GsonUtil.parseToJson(this)
    }

    /**
     * Extends AddressBuilder, so address, second line, coordinates, zip code, city, street and
     * house number live in the parent; the private fields below hold only the non-address values.
     */
    class Builder : AddressBuilder() {

        private var name: String? = null
        private var phone: String? = null
        private var email: String? = null
        private var imageUrl: String? = null
        private var allowSendingSms: Boolean? = null
        private var addressType: AddressType? = null
        private var locationName: String? = null


        /**
         * These overrides only narrow the return type to Builder so a chain can continue into
         * name, email and the other Builder-only setters; the parent still stores the value.
         */
        override fun address(address: String?): Builder {
            super.address(address)
            return this
        }

        override fun secondLineAddress(secondLineAddress: String?): Builder {
            super.secondLineAddress(secondLineAddress)
            return this
        }

        override fun lat(lat: Double?): Builder {
            super.lat(lat)
            return this
        }

        override fun lng(lng: Double?): Builder {
            super.lng(lng)
            return this
        }

        override fun zipCode(zipCode: String?): Builder {
            super.zipCode(zipCode)
            return this
        }

        fun name(name: String?): Builder {
            this.name = name
            return this
        }

        fun email(email: String?): Builder {
            this.email = email
            return this
        }
        fun phone(phone: String?): Builder {
            this.phone = phone
            return this
        }

        fun imageUrl(imageUrl: String?): Builder {
            this.imageUrl = imageUrl
            return this
        }

        /**
         * Takes a non-null value, but if this is never called the request carries null rather than
         * false.
         */
        fun allowSendingSms(allowSendingSms: Boolean): Builder {
            this.allowSendingSms = allowSendingSms
            return this
        }

        fun addressType(addressType: AddressType): Builder {
            this.addressType = addressType
            return this
        }

        fun locationName(locationName: String?): Builder {
            this.locationName = locationName
            return this
        }

        /**
         * Arguments are positional and must follow the constructor's declaration order, e.g.
         * secondLineAddress fills the third slot, addressSecondLine, and locationName comes before
         * the inherited zipCode. Swapping two String arguments would still compile but put values
         * under the wrong JSON keys.
         */
        fun build(): CreateCustomerRequest {
            return CreateCustomerRequest(
                    name,
                    address,
                    secondLineAddress,
                    locationName,
                    zipCode,
                    email,
                    phone,
                    imageUrl,
                    lat,
                    lng,
                    allowSendingSms,
                    addressType,
                    city,
                    street,
                    houseNumber
            )
        }
    }
}

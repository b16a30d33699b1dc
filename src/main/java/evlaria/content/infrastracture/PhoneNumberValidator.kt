/*
 * Contract for checking whether a possibly null phone string is valid.
 */
package evlaria.content.infrastracture

interface PhoneNumberValidator {
    fun isValidPhoneNumber(phone: String?) : Boolean
}

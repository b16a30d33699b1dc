/*
 * Enumerates address kinds by integer id and resolves ids back to constants.
 */
package evlaria.models.enums

enum class AddressType(val id: Int) {
    ADDRESS_TYPE_UNDEFINED(0),
    ADDRESS_TYPE_COMMERCIAL(1),
    ADDRESS_TYPE_RESIDENTIAL(2),
    ADDRESS_TYPE_EDUCATIONAL(3),
    ADDRESS_TYPE_GOVERNMENT(4),
    ADDRESS_TYPE_MEDICAL(5),
    ADDRESS_TYPE_INDUSTRIAL(6);

    companion object {
        @JvmStatic
        fun getAddressTypeById(id: Int): AddressType {
            // An unmatched id, such as 99, falls back to ADDRESS_TYPE_UNDEFINED instead of null.
            return AddressType.values().find { t -> t.id == id } ?: ADDRESS_TYPE_UNDEFINED
        }
    }
}

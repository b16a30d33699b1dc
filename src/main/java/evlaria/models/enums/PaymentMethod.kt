/*
 * Maps integer payment-method codes to constants.
 */
package evlaria.models.enums

enum class PaymentMethod(val id: Int) {
    UNKNOWN(0),
    CASH(1),
    CREDIT(2),
    CHEQUE(3),
    CREDIT_CARD_TERMINAL(4);

    companion object {
        @JvmStatic
        fun from(id: Int): PaymentMethod {
            // An id with no matching constant, such as 7, resolves to UNKNOWN.
            val method = values().find { it.id == id }
            return method ?: UNKNOWN
        }
    }
}

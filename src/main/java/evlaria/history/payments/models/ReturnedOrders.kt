/*
 * Gson-mapped returned-orders summary: an integer amount with float rate and total.
 */
package evlaria.history.payments.models

import com.google.gson.annotations.SerializedName

data class ReturnedOrders(
    @SerializedName("amount")
    val amount: Int,
    @SerializedName("rate")
    val rate: Float,
    @SerializedName("total")
    val total: Float,
)

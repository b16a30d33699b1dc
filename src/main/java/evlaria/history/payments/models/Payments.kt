package evlaria.history.payments.models

import com.google.gson.annotations.SerializedName

/**
 * Gson-mapped earnings of one history entry: the total, and the tips and returned orders parts
 * when the server sends them.
 */
data class Payments(
    @SerializedName("total")
    val total: Float,
    @SerializedName("tips")
    val tips: Tips?,
    @SerializedName("returned_orders")
    val returnedOrders: ReturnedOrders?,
)

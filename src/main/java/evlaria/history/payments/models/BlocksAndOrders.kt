package evlaria.history.payments.models

import com.google.gson.annotations.SerializedName

/**
 * Gson-mapped counts of the delivery blocks worked and orders delivered in one history entry.
 */
data class BlocksAndOrders(
    @SerializedName("blocks")
    val blocks: Int,
    @SerializedName("orders")
    val orders: Int,
)

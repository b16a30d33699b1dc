/*
 * Gson-mapped payment history period; only the start date is declared non-null, while end date,
 * payments and blocks-and-orders may be absent.
 */
package evlaria.history.payments.models

import com.google.gson.annotations.SerializedName

data class PaymentsHistoryEntry(
    @SerializedName("start_date")
    val startDate: String,
    @SerializedName("end_date")
    val endDate: String?,
    @SerializedName("payments")
    val payments: Payments?,
    @SerializedName("blocks_and_orders")
    val blocksAndOrders: BlocksAndOrders?,
)

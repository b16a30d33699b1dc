/*
 * Gson-mapped payments history payload: a version number plus the list of period entries.
 */
package evlaria.history.payments.models

import com.google.gson.annotations.SerializedName

import evlaria.util.annotations.Mockable

@Mockable
internal data class PaymentsHistoryResponse(
    @SerializedName("version")
    val version: Int,
    @SerializedName("data")
    val data: List<PaymentsHistoryEntry>,
)

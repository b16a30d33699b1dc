/*
 * Gson-mapped tips summary that carries only a float total.
 */
package evlaria.history.payments.models

import com.google.gson.annotations.SerializedName

data class Tips(
    @SerializedName("total")
    val total: Float,
)

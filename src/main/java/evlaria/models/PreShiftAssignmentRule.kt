/*
 * Gson reads the strings "0", "1" and "2" as these states.
 */
package evlaria.models

import com.google.gson.annotations.SerializedName

enum class PreShiftAssignmentRule {

    @SerializedName("0")
    DISABLED,

    @SerializedName("1")
    ENABLED,

    @SerializedName("2")
    MANDATORY
}

/*
 * Describes one map marker color rule that Gson fills from the JSON keys named in the
 * SerializedName annotations.
 */
package evlaria.models.configuration

import com.google.gson.annotations.SerializedName

data class MapMarkerColorsConfig(
  @SerializedName("type")
  val type: Int,
  @SerializedName("color")
  val color: String,
  @SerializedName("no_later_than")
  val noLaterThan: String?,
  @SerializedName("pickup_dropoff_option")
  val pickupDropoffOption: Int?
) {
  companion object {
    /**
     * Known values for type; both optional fields stay null when their keys are absent.
     */
    const val TYPE_NO_LATER_THAN = 1
    const val TYPE_PICKUP_DROPOFF = 2
  }
}

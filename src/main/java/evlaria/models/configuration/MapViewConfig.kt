/*
 * Wraps the marker color rules, with an empty list by default.
 */
package evlaria.models.configuration

import com.google.gson.annotations.SerializedName

data class MapViewConfig(
  @SerializedName("markers_colors")
  val markerColorsConfigs: List<MapMarkerColorsConfig> = listOf(),
)

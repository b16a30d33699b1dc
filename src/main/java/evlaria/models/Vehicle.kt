/*
 * Holds one vehicle read from JSON, with each constructor field bound to its snake_case key by
 * SerializedName and given a zero or empty default.
 */
package evlaria.models

import com.google.gson.annotations.SerializedName

import evlaria.util.annotations.Mockable

@Mockable
data class Vehicle(
	@SerializedName("id") val id: Long = 0,
	@SerializedName("vehicle_type_id") val typeId: Int = 0,
	@SerializedName("team_id") val team: Long = 0,
	@SerializedName("name") val name: String = "",
	@SerializedName("license_plate") val licensePlate: String = "",
	@SerializedName("model") val model: String = "",
	@SerializedName("color") val color: String = "",
	@SerializedName("user_id") internal val userId: Long = 0
) {
	/**
	 * Declared in the body, so the generated equals, hashCode, copy and toString ignore it.
	 */
	var isAssignedToMe = false
}

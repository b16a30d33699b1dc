/*
 * Extras sent with a beacon event: beacon id, in-home and near-home flags, and nullable location
 * readings, written under snake_case JSON keys; Gson omits null fields by default.
 */
package evlaria.connection.http.models

import com.google.gson.annotations.SerializedName

data class BeaconEventExtrasRequest(
    @SerializedName("beacon_id")val BeaconId: String,
    @SerializedName("in_home")val InHome: Boolean,
    @SerializedName("near_home")val NearHome: Boolean,
    @SerializedName("last_distance_to_beacon")val LastDistanceToBeacon: Double?,
    @SerializedName("lat")val Lat: Double?,
    @SerializedName("lng")val Lng: Double?,
    @SerializedName("accuracy")val Accuracy: Float?,
    @SerializedName("last_location_time")val LastLocationTime: Long?,
    @SerializedName("distance_to_home")val DistanceToHome: Float?
)

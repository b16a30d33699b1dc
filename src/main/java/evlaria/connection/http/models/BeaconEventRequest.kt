/*
 * Beacon event body that pairs an integer action_type with its extras, serialized by Gson.
 */
package evlaria.connection.http.models

import com.google.gson.annotations.SerializedName

data class BeaconEventRequest(@SerializedName("action_type")val ActionType: Int,
                              @SerializedName("extras")val Extras: BeaconEventExtrasRequest)

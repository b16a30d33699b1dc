package evlaria.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Display data of a waypoint, read with Gson from the waypoint's "ui_data" object; a waypoint
 * without one gets the default instance. No display field is read by the SDK yet, so all instances
 * are equal.
 */
@Parcelize
class WaypointUiData : Parcelable {

    override fun equals(other: Any?): Boolean = other is WaypointUiData

    override fun hashCode(): Int = WaypointUiData::class.hashCode()

    override fun toString(): String = "WaypointUiData()"
}

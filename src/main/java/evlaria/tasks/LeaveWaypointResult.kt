/*
 * A Parcelable outcome of leaving a waypoint, which may carry the next waypoint.
 */
package evlaria.tasks

import android.os.Parcelable

import evlaria.models.configuration.TaskActionItem
import evlaria.models.tasks.Waypoint
import evlaria.util.annotations.Mockable

import kotlinx.parcelize.Parcelize

@Mockable
@Parcelize
data class LeaveWaypointResult(
    val resultCode: Int,
    val mandatoryActions: List<TaskActionItem> = emptyList(),
    val nextWaypoint: Waypoint? = null,
) : Parcelable {

    /**
     * Succeeds only if the result code is 0 and no mandatory actions remain.
     */
    fun success(): Boolean = mandatoryActions.isEmpty() && resultCode == 0
}

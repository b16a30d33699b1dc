/*
 * A Parcelable outcome of arriving at a waypoint: a result code plus mandatory, prompt and full
 * action lists.
 */
package evlaria.tasks

import android.os.Parcelable

import evlaria.models.configuration.TaskActionItem
import evlaria.util.annotations.Mockable

import kotlinx.parcelize.Parcelize

@Mockable
@Parcelize
data class ArriveWaypointResult(
    val resultCode: Int,
    val mandatoryActions: List<TaskActionItem> = emptyList(),
    val promptActions: List<TaskActionItem> = emptyList(),
    val allActions: List<TaskActionItem> = emptyList(),
) : Parcelable {

    /**
     * Prompt actions and allActions do not affect success.
     */
    fun success(): Boolean = mandatoryActions.isEmpty() && resultCode == 0
}

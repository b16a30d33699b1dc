/*
 * Records an answered question tied to either a task inventory item or a waypoint. Gson names its
 * fields, it can be parcelled, and it converts to a database row.
 */
package evlaria.models

import android.content.ContentValues
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import evlaria.util.annotations.Mockable
import kotlinx.parcelize.Parcelize

@Mockable
@Parcelize
data class DoneQuestion @JvmOverloads constructor(
        @SerializedName("question_id")
        val questionId : Long,

        @SerializedName("task_inventory_id")
        val taskInventoryId : Long? = null,

        @SerializedName("way_point_id")
        var waypointId : Long = NO_ID
) : Parcelable {

    fun belongsToWaypoint() = !belongsToInventory()

    /**
     * Null and 0 both fail this test, so either sends the answer to the waypoint.
     */
    fun belongsToInventory(): Boolean = taskInventoryId != null && taskInventoryId != 0L

    fun toContentValues(): ContentValues {
        val contentValues = ContentValues()
        contentValues.put("waypoint_id", waypointId)
        contentValues.put("task_inventory_id", taskInventoryId)
        contentValues.put("question_id", questionId)
        return contentValues
    }

    companion object {
        /**
         * Marks waypointId as unset.
         */
        const val NO_ID = 0L
    }
}

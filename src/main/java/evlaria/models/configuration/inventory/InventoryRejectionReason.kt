package evlaria.models.configuration.inventory

import org.json.JSONObject

/**
 * A reason the driver can give for rejecting inventory. A reason with tag id 0 is a default one
 * for every tag. [waypointType] limits it to one kind of waypoint: 1 any, 2 first, 3 last,
 * 4 customer, 5 warehouse.
 */
data class InventoryRejectionReason(
        val id: Long,
        val reason: String,
        val tagId: Long,
        val waypointType: Int
) {
    /** Missing keys give: no tag, any waypoint. */
    constructor(json: JSONObject) : this(
            json.optLong("id"),
            json.optString("reason"),
            json.optLong("tag_id"),
            json.optInt("way_point_type", WAYPOINT_TYPE_ANY)
    )

    val isTagged: Boolean
        get() = tagId != 0L

    /** True when the reason may be used on a waypoint of the given type. */
    fun isAllowedForWaypointType(type: Int): Boolean = waypointType == WAYPOINT_TYPE_ANY || waypointType == type

    companion object {
        const val WAYPOINT_TYPE_ANY = 1
    }
}

package evlaria.driver.infrastructure

import androidx.lifecycle.LiveData
import org.json.JSONObject

/**
 * Access point for task, waypoint, customer and inventory extras.
 *
 * This class returns [LiveData] so that you can observe changes.
 */
interface DriverExtras {
    fun taskExtras(taskId: Long): LiveData<JSONObject?>
    fun waypointExtras(waypointId: Long): LiveData<JSONObject?>
    /**
     * Customer extras are looked up by both the waypoint id and the customer id.
     */
    fun customerExtras(waypointId: Long, customerId: Long): LiveData<JSONObject?>
    fun inventoryExtras(inventoryId: Long): LiveData<JSONObject?>
}

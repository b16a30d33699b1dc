/*
 * Handles the server reply to a scan update. On success it logs the reply and, when a
 * task_inventory object is present, builds an InventoryItem from it and passes it with the
 * original scan to the integrator. Errors are only logged.
 */
package evlaria.content.inventory

import evlaria.connection.http.callbacks.ResponseCallback
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.models.InventoryItem
import evlaria.models.Scan
import org.json.JSONObject

internal class InventoryScanCallback(private val scan: Scan,
                                     private val inventoryScanIntegrator: InventoryScanIntegrator) : ResponseCallback {
    override fun onSuccess(jsonObject: JSONObject) {
        BringgLog.info(LogTag.INVENTORY_SCAN, "scan was updated on server, response=$jsonObject")

        val taskInventoryJson = jsonObject.optJSONObject("task_inventory")
        // A reply without task_inventory is logged but otherwise ignored.
        if (taskInventoryJson != null) {
            val taskInventory = InventoryItem(taskInventoryJson)
            inventoryScanIntegrator.handleInventoryScanResponse(scan, taskInventory)
        }
    }

    override fun onError(statusCode: Int, responseCode: Int, message: String) {
        BringgLog.error(LogTag.INVENTORY_SCAN, "failed to update scan in server, msg=$message")
    }
}

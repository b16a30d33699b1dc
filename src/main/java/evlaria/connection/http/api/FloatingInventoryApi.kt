/*
 * Declares the floating inventory calls: assigning by scan or by id and serial, unassigning,
 * fetching the list and reporting an item missing.
 */
package evlaria.connection.http.api

import evlaria.content.ResultCallback
import evlaria.content.floating_inventory.ScanRequestData
import evlaria.driver.model.result.FloatingInventoryScanResult
import evlaria.driver.model.result.FloatingItemsResponse

interface FloatingInventoryApi {
    fun assignScan(
        scanRequestData: ScanRequestData,
        callback: ResultCallback<FloatingInventoryScanResult>
    )

    fun assignItem(
        id: Long,
        serial: String,
        callback: ResultCallback<FloatingInventoryScanResult>
    )

    /**
     * Unassign and report-missing take no callback, so callers get no result from them.
     */
    fun unAssignScan(
        id: Long,
        scanRequestData: ScanRequestData
    )

    fun fetchFloatingInventory(callback: ResultCallback<FloatingItemsResponse>)

    fun reportMissing(id: Long)
}

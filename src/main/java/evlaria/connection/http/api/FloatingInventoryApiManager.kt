/*
 * Talks to the floating inventory endpoints and adds the last known location to every PUT body.
 * Both assign calls use one path and hand the reply to handleAssignItemResponse, which turns the
 * JSON into a FloatingInventoryScanResult for the caller. Unassign and report-missing use the same
 * queued PUT method, with callbacks that only log the reply. The list fetch runs on the network
 * executor and parses the array itself.
 */
package evlaria.connection.http.api

import com.google.gson.JsonObject
import evlaria.ErrorCallback
import evlaria.connection.http.base.HttpConnectionManager
import evlaria.connection.http.callbacks.HttpResponseCallback
import evlaria.connection.http.models.WrappedResponse
import evlaria.content.ResultCallback
import evlaria.content.floating_inventory.ScanRequestData
import evlaria.controllers.LastLocationProvider
import evlaria.driver.model.result.FloatingInventoryScanResult
import evlaria.driver.model.result.FloatingItemsResponse
import evlaria.logging.BringgLog
import evlaria.models.inventory.FloatingInventoryItem
import evlaria.util.Executors

class FloatingInventoryApiManager(
    connection: HttpConnectionManager,
    locationProvider: LastLocationProvider,
    errorCallback: ErrorCallback,
    private val executors: Executors
) : BaseApiManager(connection, locationProvider, errorCallback), FloatingInventoryApi {

    /**
     * The server rc for an already-assigned item. It sends the reply down the non-success path
     * even when a floating_inventory object is present.
     */
    private val alreadyAssignedCode = 6

    private fun handleAssignItemResponse(
        response: WrappedResponse?,
        callback: ResultCallback<FloatingInventoryScanResult>
    ) {
        // A missing response or body counts as a network error, and the method returns before it
        // reads any field.
        val json = response?.jsonContent
        if (response == null || json == null) {
            callback.onResult(
                FloatingInventoryScanResult.Error(
                    FloatingInventoryScanResult.ErrorCode.NETWORK_ERROR
                )
            )
            return
        }
        val floatingInventoryJson = json.optJSONObject("floating_inventory")
        // rc defaults to -1 when absent, which maps to SERVER_ERROR below.
        val rc = json.optInt("rc", -1)
        if (rc == alreadyAssignedCode || floatingInventoryJson == null) {
            val params = json.optJSONObject("params")
            // A positive task_id wins over every other field; for example, {rc:6,
            // params:{task_id:42}} yields ItemAssignedToTask(42).
            val taskId = params?.optLong("task_id", -1) ?: -1
            if (taskId > 0) {
                callback.onResult(FloatingInventoryScanResult.ItemAssignedToTask(taskId))
            } else {
                // When there is no task, any floating_inventories array is returned as
                // MultipleItemsFound, even if the array is empty.
                val inventoryJsons = json.optJSONArray("floating_inventories")
                if (inventoryJsons != null) {
                    val list = arrayListOf<FloatingInventoryItem>()
                    for (i in 0 until inventoryJsons.length()) {
                        inventoryJsons.getJSONObject(i).let { list.add(FloatingInventoryItem(it)) }
                    }
                    callback.onResult(
                        FloatingInventoryScanResult.MultipleItemsFound(
                            list
                        )
                    )
                } else {
                    // rc is mapped only when neither a task nor a list is present: 2, 4 and 6 give
                    // specific errors, and any other value, including the default -1, becomes
                    // SERVER_ERROR.
                    val errorCode = when (rc) {
                        2 -> FloatingInventoryScanResult.ErrorCode.ITEM_NOT_FOUND
                        4 -> FloatingInventoryScanResult.ErrorCode.BELONGS_TO_USER
                        6 -> FloatingInventoryScanResult.ErrorCode.ALREADY_ASSIGNED
                        else -> FloatingInventoryScanResult.ErrorCode.SERVER_ERROR
                    }
                    callback.onResult(FloatingInventoryScanResult.Error(errorCode))
                }
            }
        } else {
            // Reached only when rc is not 6 and a floating_inventory object exists, for example
            // {rc:0, floating_inventory:{...}}.
            callback.onResult(
                FloatingInventoryScanResult.ItemAssigned(
                    FloatingInventoryItem(
                        floatingInventoryJson
                    )
                )
            )
        }
    }

    /**
     * Sends the scan data as JSON to the assign path; the reply is logged, then parsed by
     * handleAssignItemResponse.
     */
    override fun assignScan(
        scanRequestData: ScanRequestData,
        callback: ResultCallback<FloatingInventoryScanResult>
    ) {
        val requestData = scanRequestData.toJson()
        addCurrentLocation(requestData)
        connection.sendAPIPutRequestByQueue(
            "/floating_inventories/assign",
            requestData,
            0,
            HttpResponseCallback { response ->
                BringgLog.info(
                    "FloatingInventoryApi",
                    "got handleScan requestData=$scanRequestData, response=${response.jsonContent}"
                )
                handleAssignItemResponse(response, callback)
            }
        )
    }

    /**
     * Assigns by id and serial number instead of scan data, using the same path and reply handling
     * as assignScan.
     */
    override fun assignItem(
        id: Long,
        serial: String,
        callback: ResultCallback<FloatingInventoryScanResult>
    ) {
        val requestData = JsonObject().apply {
            addProperty("id", id)
            addProperty("serial_number", serial)
        }
        addCurrentLocation(requestData)
        connection.sendAPIPutRequestByQueue(
            "/floating_inventories/assign",
            requestData,
            0,
            HttpResponseCallback { response ->
                BringgLog.info(
                    "FloatingInventoryApi",
                    "got handleScan requestData=$requestData, response=${response.jsonContent}"
                )
                handleAssignItemResponse(response, callback)
            }
        )
    }

    override fun unAssignScan(
        id: Long,
        scanRequestData: ScanRequestData
    ) {
        val requestData = scanRequestData.toJson().apply { addProperty("id", id) }
        addCurrentLocation(requestData)
        connection.sendAPIPutRequestByQueue(
            "/floating_inventories/unassign",
            requestData,
            0,
            UnassignScanCallback(scanRequestData)
        )
    }

    /**
     * Runs the GET on the network executor and calls back from that thread with either Success or
     * NETWORK_ERROR; no other error code is used.
     */
    override fun fetchFloatingInventory(callback: ResultCallback<FloatingItemsResponse>) {
        executors.network().execute {
            val response = connection.sendAPIGetRequest("/floating_inventories", 0)
            val json = response?.jsonContent
            // A missing response and a body without the floating_inventories array both end as
            // NETWORK_ERROR.
            val array = if (response == null || json == null) {
                null
            } else json.optJSONArray("floating_inventories")

            if (array == null) {
                callback.onResult(FloatingItemsResponse.Error(FloatingItemsResponse.ErrorCode.NETWORK_ERROR))
                return@execute
            }
            val result = arrayListOf<FloatingInventoryItem>()
            for (i in 0 until array.length()) {
                // A bad entry is logged and skipped, so one broken item does not drop the list.
                // Three entries with one invalid give Success with two items, and an empty array
                // gives Success with an empty list.
                try {
                    result.add(FloatingInventoryItem(array.getJSONObject(i)))
                } catch (e: Exception) {
                    BringgLog.nonFatal(
                        "FloatingInventoryApi",
                        "error parsing floating inventory item, value=${array[i]}",
                        e
                    )
                }
            }
            callback.onResult(FloatingItemsResponse.Success(result))
        }
    }

    override fun reportMissing(id: Long) {
        val requestData = JsonObject().apply { addProperty("id", id) }
        addCurrentLocation(requestData)
        connection.sendAPIPutRequestByQueue(
            "/floating_inventories/report_missing",
            requestData,
            0,
            ReportMissingCallback
        )
    }

    /**
     * It holds no state, so one shared object serves every report-missing request, and it only
     * logs the reply.
     */
    private object ReportMissingCallback : HttpResponseCallback {
        override fun onReceive(response: WrappedResponse) {
            BringgLog.info(
                "FloatingInventoryApi",
                "got report missing response=${response.jsonContent}"
            )
        }
    }

    /**
     * Keeps the scan data only so the logged reply shows which request it answers.
     */
    private class UnassignScanCallback(
        private val scanRequestData: ScanRequestData
    ) :
        HttpResponseCallback {
        override fun onReceive(response: WrappedResponse) {
            BringgLog.info(
                "FloatingInventoryApi",
                "got unAssignScan requestData=$scanRequestData, response=${response.jsonContent}"
            )
        }
    }
}

/*
 * Declares the scan calls: submitting a scan, unloading and assigning scanned inventory at a task
 * waypoint, and uploading OCR text with image bytes. Taking ownership by scan string returns
 * LiveData rather than using a callback.
 */
package evlaria.connection.http.api

import androidx.lifecycle.LiveData
import evlaria.connection.http.callbacks.ResponseCallback
import evlaria.driver.model.result.TakeOwnershipResult
import evlaria.models.Scan

interface ScanApi {
    fun scan(scan: Scan, name: String?, callback: ResponseCallback?)
    fun unload(task_id: Long, way_point_id: Long, scan_string: String, inventoryId: Long)
    fun takeOwnershipOnScan(scan_string: String): LiveData<TakeOwnershipResult?>
    fun ocr(task_id: Long, way_point_id: Long, ocr_string: String, ocr_image: ByteArray)
    fun assignScan(taskId: Long, wayPointId: Long, taskInventoryId: Long, scanString: String, isManual: Boolean)
}

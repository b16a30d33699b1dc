/*
 * Scan request whose task, waypoint and inventory ids all come from the scan.
 */
package evlaria.content.actions

import evlaria.models.Scan

class ScanAsyncRequestData(val scan: Scan): InventoryActionAsyncRequestData(scan.taskId, scan.waypointId, scan.taskInventoryId)

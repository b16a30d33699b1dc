/*
 * Groups scan actions for tasks and for inventory under one entry.
 */
package evlaria.driver.infrastructure

import evlaria.controllers.scan.InventoryScanActions
import evlaria.controllers.scan.TaskScanActions

interface DriverScanActions {
    val task: TaskScanActions
    val inventory: InventoryScanActions
}

package evlaria.driver.implementation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import evlaria.controllers.scan.InventoryScanActions
import evlaria.controllers.scan.InventoryScanOptions
import evlaria.controllers.scan.TaskScanActions
import evlaria.driver.infrastructure.DriverScanActions
import evlaria.driver.infrastructure.DriverSdk
import evlaria.driver.model.result.FindInventoryResult

/**
 * Hands the scan actions out as given, except that an inventory search first checks login and
 * shift through the DriverSdk; a failed check is already the value of the returned LiveData.
 */
class DriverSdkScanActions(private val driverSdk: DriverSdk,
                           taskScanActions: TaskScanActions,
                           override val inventory: InventoryScanActions) : DriverScanActions {

    override val task: TaskScanActions = object : TaskScanActions by taskScanActions {
        override fun findInventoryItems(scanString: String, scanOptions: InventoryScanOptions): LiveData<FindInventoryResult> {
            if (!driverSdk.isLoggedIn) {
                return MutableLiveData(FindInventoryResult.Error(FindInventoryResult.ErrorCode.NOT_LOGGED_IN))
            }
            if (!driverSdk.isOnShift) {
                return MutableLiveData(FindInventoryResult.Error(FindInventoryResult.ErrorCode.NOT_ONLINE))
            }
            return taskScanActions.findInventoryItems(scanString, scanOptions)
        }
    }
}

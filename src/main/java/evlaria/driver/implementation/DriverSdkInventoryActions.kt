/*
 * Guards the inventory quantity actions with login and shift checks and always returns a LiveData.
 * incrementCurrentQuantity hands back the inventory actions' own LiveData. accept builds a
 * MutableLiveData itself and fills it from applyQuantity's callback.
 */
package evlaria.driver.implementation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import evlaria.account.LoginStateProvider
import evlaria.content.inventory.InventoryActions
import evlaria.content.inventory.InventoryIncrementQtyResult
import evlaria.content.inventory.InventoryQtyChangeResult
import evlaria.driver.infrastructure.DriverInventoryActions
import evlaria.providers.ShiftStateProvider

/**
 * Login and shift are checked first; a failed check is already the value of the returned
 * LiveData. Otherwise the inventory actions do the work.
 */
class DriverSdkInventoryActions(private val loginStateProvider: LoginStateProvider,
                                private val shiftStateProvider: ShiftStateProvider,
                                private val inventoryActions: InventoryActions) : DriverInventoryActions {

    override fun incrementCurrentQuantity(inventoryId: Long): LiveData<InventoryIncrementQtyResult> {
        // Login is checked before shift, so a driver who is both logged out and off shift gets
        // NOT_LOGGED_IN.
        if (!loginStateProvider.isLoggedIn) {
            return MutableLiveData(InventoryIncrementQtyResult.Error(InventoryIncrementQtyResult.ErrorCode.NOT_LOGGED_IN))
        }
        // Being off shift is reported as NOT_ONLINE.
        if (!shiftStateProvider.isOnShift) {
            return MutableLiveData(InventoryIncrementQtyResult.Error(InventoryIncrementQtyResult.ErrorCode.NOT_ONLINE))
        }
        // Past the checks, the returned LiveData belongs to the inventory actions and is not
        // wrapped.
        return inventoryActions.incrementCurrentQuantity(inventoryId)
    }

    override fun accept(inventoryId: Long, acceptedQuantity: Int): LiveData<InventoryQtyChangeResult> {
        if (!loginStateProvider.isLoggedIn) {
            return MutableLiveData(InventoryQtyChangeResult.Error(InventoryQtyChangeResult.ErrorCode.NOT_LOGGED_IN))
        }
        if (!shiftStateProvider.isOnShift) {
            return MutableLiveData(InventoryQtyChangeResult.Error(InventoryQtyChangeResult.ErrorCode.NOT_ONLINE))
        }
        // This LiveData starts with no value, so observers see nothing until applyQuantity's
        // callback posts a result.
        val result = MutableLiveData<InventoryQtyChangeResult>()
        // postValue, since the callback may come from any thread
        inventoryActions.applyQuantity(inventoryId, acceptedQuantity) { result.postValue(it) }
        // It is returned right away, possibly before the callback has run.
        return result
    }
}

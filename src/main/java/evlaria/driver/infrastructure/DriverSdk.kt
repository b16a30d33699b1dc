/*
 * Top-level entry point of the driver SDK: it adds shift and login state from its parent
 * interfaces and hands out each group of actions plus the observable data.
 */
package evlaria.driver.infrastructure

import evlaria.account.LoginStateProvider
import evlaria.content.announcements.AdminMessageRepository
import evlaria.providers.ShiftStateProvider

interface DriverSdk : ShiftStateProvider, LoginStateProvider {
    val adminMessages: AdminMessageRepository
    val authentication: DriverAuthenticationActions
    val actions: DriverActionSubmitter
    val shift: DriverShiftActions
    val task: DriverTaskActions
    val inventory: DriverInventoryActions
    val scan: DriverScanActions
    val data: DriverLiveData
}

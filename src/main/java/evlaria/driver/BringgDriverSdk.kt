/*
 * Assembles the driver-facing DriverSdk facade, where each area (authentication, shift, task,
 * inventory, actions, scan, live data) is served by a helper built here from the injected
 * providers and internal APIs. Admin messages pass through unwrapped. Several helpers receive the
 * facade itself, so they can reach its login and shift state queries. Task and cluster updates
 * enter through two forwarding methods that feed the live-data helper.
 */
package evlaria.driver

import androidx.lifecycle.LiveData

import evlaria.NetworkStateProvider
import evlaria.ShiftActions
import evlaria.TaskActions
import evlaria.account.LoginApi
import evlaria.account.LogoutApi
import evlaria.actions.ActionSubmitter
import evlaria.content.announcements.AdminMessageRepository
import evlaria.content.inventory.InventoryActions
import evlaria.content.inventory.InventoryMemoryStorage
import evlaria.content.polling.TaskFetcher
import evlaria.controllers.scan.InventoryScanActions
import evlaria.controllers.scan.TaskScanActions
import evlaria.controllers.task.ClusterResult
import evlaria.driver.implementation.DriverSdkActionSubmitter
import evlaria.driver.implementation.DriverSdkAuthenticationActions
import evlaria.driver.implementation.DriverSdkExtras
import evlaria.driver.implementation.DriverSdkInventoryActions
import evlaria.driver.implementation.DriverSdkLiveData
import evlaria.driver.implementation.DriverSdkScanActions
import evlaria.driver.implementation.DriverSdkShiftActions
import evlaria.driver.implementation.DriverSdkTaskActions
import evlaria.driver.infrastructure.DriverActionSubmitter
import evlaria.driver.infrastructure.DriverAuthenticationActions
import evlaria.driver.infrastructure.DriverInventoryActions
import evlaria.driver.infrastructure.DriverLiveData
import evlaria.driver.infrastructure.DriverScanActions
import evlaria.driver.infrastructure.DriverSdk
import evlaria.driver.infrastructure.DriverShiftActions
import evlaria.driver.infrastructure.DriverTaskActions
import evlaria.location.home.HomeState
import evlaria.models.BringgUser
import evlaria.models.Home
import evlaria.models.tasks.Task
import evlaria.providers.ConfigProvider
import evlaria.providers.LocalUserProvider
import evlaria.providers.TaskAndWaypointProvider
import evlaria.providers.TaskJsonProvider
import evlaria.tasks.NoteActions
import evlaria.tasks.WaypointActions
import evlaria.tasks.cluster.ClusterActions
import evlaria.util.Executors

/**
 * Internal to the module; most constructor arguments are used only to build the helpers below,
 * while isLoggedIn, isOnline and adminMessages are also kept by the facade itself.
 */
internal class BringgDriverSdk(
    isLoggedIn: LiveData<Boolean>,
    isOnline: LiveData<Boolean>,
    user: LiveData<BringgUser?>,
    homeStateMap: LiveData<Map<Home, HomeState>>,
    taskFetcher: TaskFetcher,
    configProvider: ConfigProvider,
    userProvider: LocalUserProvider,
    taskProvider: TaskAndWaypointProvider,
    inventoryProvider: InventoryMemoryStorage,
    //Internal Apis
    loginApi: LoginApi,
    logoutApi: LogoutApi,
    shiftActionsApi: ShiftActions,
    taskActions: TaskActions,
    waypointActions: WaypointActions,
    inventoryActions: InventoryActions,
    noteActions: NoteActions,
    taskScanActions: TaskScanActions,
    inventoryScanActions: InventoryScanActions,
    networkStateProvider: NetworkStateProvider,
    actionsSubmitter: ActionSubmitter,
    clusterActions: ClusterActions,
    adminMessages: AdminMessageRepository,
    jsonProvider: TaskJsonProvider,
    executors: Executors
) : DriverSdk {

    /**
     * Declared before the helpers that are handed this, so both are already assigned when those
     * helpers are constructed, since properties initialize in declaration order.
     */
    private val isLoggedInData = isLoggedIn
    private val isOnlineData = isOnline

    /**
     * This is the only helper given an executor directly, the main-thread one; elsewhere executors
     * reach only DriverSdkExtras.
     */
    private val sdkAuthentication =
        DriverSdkAuthenticationActions(loginApi, logoutApi, executors.mainThread())
    /**
     * The facade is passed in two parameter slots, alongside network state and the shift API.
     */
    private val sdkShift = DriverSdkShiftActions(configProvider, this, this, networkStateProvider, shiftActionsApi)
    private val sdkTask = DriverSdkTaskActions(
        this,
        this,
        taskProvider,
        taskActions,
        waypointActions,
        clusterActions
    )
    /**
     * Combines the user, task and inventory providers with note actions and the shared
     * ActionSubmitter.
     */
    private val sdkActionSubmitter = DriverSdkActionSubmitter(
        this,
        this,
        userProvider,
        taskProvider,
        inventoryProvider,
        noteActions,
        actionsSubmitter
    )
    private val sdkInventory =
        DriverSdkInventoryActions(this, this, inventoryActions)
    private val sdkScan = DriverSdkScanActions(this, taskScanActions, inventoryScanActions)
    /**
     * Reuses the same isLoggedIn and isOnline LiveData that the state queries read, so both report
     * one source.
     */
    private val sdkLiveData = DriverSdkLiveData(
        isLoggedIn,
        user,
        isOnline,
        taskFetcher,
        homeStateMap,
        DriverSdkExtras(jsonProvider, executors)
    )

    override val authentication: DriverAuthenticationActions = sdkAuthentication
    override val shift: DriverShiftActions = sdkShift
    override val task: DriverTaskActions = sdkTask
    override val inventory: DriverInventoryActions = sdkInventory
    override val actions: DriverActionSubmitter = sdkActionSubmitter
    /**
     * Exposed exactly as injected, without a driver-side wrapper.
     */
    override val adminMessages: AdminMessageRepository = adminMessages
    override val scan: DriverScanActions = sdkScan
    override val data: DriverLiveData = sdkLiveData

    /**
     * Shift state comes from the isOnline LiveData; a null value, e.g. before anything is posted,
     * counts as off shift.
     */
    override fun isOnShift(): Boolean = isOnlineData.value ?: false

    /**
     * Likewise returns false while the LiveData holds no value.
     */
    override fun isLoggedIn(): Boolean = isLoggedInData.value ?: false

    /**
     * Not part of DriverSdk (no override), so callers need this concrete class; the task map is
     * handed on unchanged.
     */
    fun onTasksChanged(taskMap: Map<Long, Task>) {
        sdkLiveData.onTasksChanged(taskMap)
    }

    /**
     * Same forwarding as for tasks, here for cluster results.
     */
    fun onClustersChanged(clusterResult: ClusterResult) {
        sdkLiveData.onClustersChanged(clusterResult)
    }
}

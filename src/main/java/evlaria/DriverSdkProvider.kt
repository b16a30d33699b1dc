/*
 * Builds a process-wide SDK client and a driver-facing SDK once, then hands the driver SDK out
 * through driverSdk(), which throws until init has run. During init one in-memory task and break
 * storage is created and passed to the client as several collaborators. After the client exists,
 * the storage is also given the client and registered back on it. Permanent observers then push
 * task, cluster and shift changes into the driver SDK. The object also receives login state
 * callbacks, and it only logs them.
 */
package evlaria

import android.content.Context
import androidx.annotation.Keep
import evlaria.account.LoginStateListener
import evlaria.content.SdkRealtimeEventHandler
import evlaria.content.tasks.TasksBreaksMemoryStorage
import evlaria.customer.EmptyAppConfiguration
import evlaria.customer.EmptyPermissionVerifier
import evlaria.driver.BringgDriverSdk
import evlaria.driver.infrastructure.DriverSdk
import evlaria.logging.BringgLog
import evlaria.models.User
import evlaria.models.configuration.Configuration
import evlaria.providers.NotificationProvider
import evlaria.util.TimeUtil

@Keep
object DriverSdkProvider : LoginStateListener {
    /**
     * Stays null until the first init call creates the client, so null means the provider is
     * uninitialized; only this object can assign it.
     */
    internal var sdkClient: BringgSDKClient? = null
        private set
    private var driverSDK: BringgDriverSdk? = null

    @Keep
    @JvmStatic
    fun driverSdk(): DriverSdk {
        // Fails with RuntimeException when init has not yet completed the branch that creates the
        // driver SDK.
        return driverSDK ?: throw RuntimeException("Sdk must be initialized before getting instance")
    }

    @Keep
    @JvmStatic
    fun init(
        context: Context,
        notificationProvider: NotificationProvider
    ) {
        // Prefers the application context so the singleton keeps a process-lived context, and
        // falls back to the given context if that is null.
        val appContext = context.applicationContext ?: context
        // Runs on every init call, including repeats, while the code under the null check below
        // runs only once.
        TimeUtil.init(appContext)
        if (sdkClient == null) {
            val appConfiguration = EmptyAppConfiguration()
            val permissionVerifier = EmptyPermissionVerifier()
            val tasksBreaksMemoryStorage = TasksBreaksMemoryStorage()

            val taskEventHandler = SdkRealtimeEventHandler()
            // The same storage instance fills two constructor parameters, and this object is
            // passed as the login state listener whose callbacks appear below.
            sdkClient = BringgSDKClient(
                appContext,
                appConfiguration,
                tasksBreaksMemoryStorage,
                tasksBreaksMemoryStorage,
                taskEventHandler,
                permissionVerifier,
                notificationProvider,
                this
            )

            val sdk = sdkClient!!
            // The storage gets the client only after the client is built, because the client's
            // constructor already needs the storage.
            tasksBreaksMemoryStorage.init(sdk)

            driverSDK = BringgDriverSdk(
                sdk.isLoggedInLiveData(),
                sdk.isShiftActive(),
                sdk.getUser(),
                sdk.getHomeBaseManager().getHomeStateMapLiveData(),
                sdk.getTaskFetcher(),
                sdk,
                sdk,
                tasksBreaksMemoryStorage,
                sdk.getInventoryMemoryStorage(),
                sdk.getLoginApi(),
                sdk,
                sdk,
                sdk.getTaskActions(),
                sdk.getWaypointActions(),
                sdk.getInventoryActions(),
                sdk.getWaypointNoteActions(),
                sdk.getTaskScanActions(),
                sdk.getInventoryScanActions(),
                sdk,
                sdk.getActionSubmitter(),
                sdk.getClusterActions(),
                sdk.getAdminMessageRepository(),
                sdk.getSdkDbStorage(),
                sdk.getSdkExecutors(),
            )

            // Wires the storage back into the client as its waypoint source and inventory change
            // listener, completing the two-way link.
            sdk.setLocationWaypointProvider(tasksBreaksMemoryStorage)

            sdk.setTaskInventoryChangedListener(tasksBreaksMemoryStorage)
            
            val sdkInstance = driverSDK!!

            // LiveData.observeForever must be called on the main thread, so init must run there;
            // these observers are never removed and live as long as the process.
            tasksBreaksMemoryStorage.getTasksAndBreaks().observeForever { tasksBreaks ->
                sdkInstance.onTasksChanged(tasksBreaks.taskMap)
            }
            
            tasksBreaksMemoryStorage.clusterAreas.observeForever { clusterAreas ->
                sdkInstance.onClustersChanged(clusterAreas)
            }

            // Each true emission triggers a fetch of open tasks, and false emissions do nothing.
            sdk.isShiftActive().observeForever { isOnShift ->
                if (isOnShift) {
                    sdk.getTaskFetcher().getOpenTasks()
                }
            }
        }
    }

    /**
     * Only logs the region, user and configuration and changes no state.
     */
    override fun onUserLoggedIn(region: String, user: User, configuration: Configuration) {
        BringgLog.info("DriverSdkProvider", "user logged in to Bringg, region=$region\nuser=$user\nconfig=$configuration")
    }

    override fun onLoggedOut() {
        BringgLog.info("DriverSdkProvider", "user logged out from Bringg")
    }

    override fun onAuthenticationError() {
        BringgLog.info("DriverSdkProvider", "user unauthenticated")
    }
}

/*
 * Builds every part of the SDK in its constructor, in the order their dependencies force. Kotlin
 * runs property initializers and the init block from top to bottom, so key-value storage and the
 * database password come first, then HTTP, account, shift, tasks, location and realtime. Where two
 * parts need each other, the back-reference is set once both exist. Shared state sits in a few
 * fields: shiftActive and shiftServiceRunning for the shift, networkState for connectivity and
 * lastLocation for the newest location. Control comes back here through the listener interfaces
 * the class implements, and shiftStarted and shiftEnded start and stop the shift work as a whole,
 * on the main thread.
 */
package evlaria

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.ResultReceiver
import android.provider.Settings
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.location.LocationListener
import evlaria.account.EndPointConfig
import evlaria.account.EndpointsFetcher
import evlaria.account.EnvironmentStore
import evlaria.account.LoginApi
import evlaria.account.LoginStateListener
import evlaria.account.LoginStateProvider
import evlaria.account.LogoutApi
import evlaria.account.PostLoginOperations
import evlaria.account.SdkUserAccount
import evlaria.account.UserCredentials
import evlaria.actions.ActionData
import evlaria.actions.ActionSubmitter
import evlaria.actions.FormData
import evlaria.actions.ImageStorage
import evlaria.actions.TaskFormSubmitter
import evlaria.chat.database.ChatDbHelper
import evlaria.chat.network.api.ChatHttpService
import evlaria.chat.network.api.ChatResponseParser
import evlaria.configuration.ConfigChangeNotifier
import evlaria.configuration.SdkConfigurationStore
import evlaria.configuration.resources.ResourcesRepository
import evlaria.connection.enums.BringgEnvironment
import evlaria.connection.enums.StateNetwork
import evlaria.connection.http.api.ApiManager
import evlaria.connection.http.api.BringgRetryPolicy
import evlaria.connection.http.api.EndpointsApiProvider
import evlaria.connection.http.callbacks.BringgHttpErrorCallBack
import evlaria.connection.http.callbacks.BringgHttpErrorListener
import evlaria.connection.http.models.WrappedRequest
import evlaria.connection.http.models.WrappedResponse
import evlaria.connection.interfaces.NetworkStateUpdateable
import evlaria.connection.long_process_request.BringgLongProcessHttpRequestExecutor
import evlaria.connection.long_process_request.LongProcessRequestMonitor
import evlaria.connection.realtime.BringgNetworkTrafficCallback
import evlaria.connection.realtime.BringgRealTimeConnection
import evlaria.connection.realtime.RealTimeConnectionLogger
import evlaria.connection.realtime.api.RealTimeConnectionEventCallback
import evlaria.connection.realtime.api.RealTimeEventCallback
import evlaria.connection.realtime.api.RealTimeEventCallbackSdk
import evlaria.connection.realtime.api.RealTimeEventCallbackSdkImpl
import evlaria.connection.realtime.api.RealTimeEventDispatcher
import evlaria.connection.realtime.api.TaskEventHandler
import evlaria.connection.realtime.api.TaskEventHandlerProviders
import evlaria.connection.realtime.api.WaypointEventHandler
import evlaria.connection.services.RequestQueueExecutor
import evlaria.content.ResultCallback
import evlaria.content.RunDataProvider
import evlaria.content.TaskActionRuleEvaluator
import evlaria.content.TaskActionRuleFactory
import evlaria.content.TaskPropertiesInjector
import evlaria.content.TaskPropertiesJsExtractor
import evlaria.content.announcements.AdminMessageRepository
import evlaria.content.announcements.AdminMessageStorage
import evlaria.content.breaks.BreakRemoteEventHandler
import evlaria.content.floating_inventory.FloatingInventoryData
import evlaria.content.actions.callback.LoadTasksAndBreaksCallback
import evlaria.content.inventory.InventoryActions
import evlaria.content.inventory.InventoryActionsExecutor
import evlaria.content.inventory.InventoryItemChangedListener
import evlaria.content.inventory.InventoryMemoryStorage
import evlaria.content.inventory.InventoryUpdateExecutor
import evlaria.content.polling.PollingHandler
import evlaria.content.polling.PollingRequestType
import evlaria.content.polling.PollingUserStateProvider
import evlaria.content.polling.SdkTaskFetcher
import evlaria.content.polling.TaskFetcher
import evlaria.content.runs.RunsUpdatesHandler
import evlaria.content.tasks.TaskMemoryUpdater
import evlaria.content.tasks.TasksBreaksMemoryStorage
import evlaria.controllers.InventoryActionsConfigProvider
import evlaria.controllers.TaskActionsProvider
import evlaria.controllers.monitored_objects.BatteryState
import evlaria.controllers.monitored_objects.DistanceMonitor
import evlaria.controllers.scan.InventoryScanActions
import evlaria.controllers.scan.InventoryScansExecutor
import evlaria.controllers.scan.ScanActionsExecutor
import evlaria.controllers.scan.TaskScanActions
import evlaria.controllers.scan.TaskScanActionsExecutor
import evlaria.customer.EmptyAppConfiguration
import evlaria.customer.EmptyPermissionVerifier
import evlaria.customer.SdkSettings
import evlaria.gson.util.GsonUtil
import evlaria.contents.ActivityEventReporter
import evlaria.location.LocationManagerProvider
import evlaria.location.SdkLocationServices
import evlaria.location.locationreport.LocationReportInfo
import evlaria.location.activityDetection.ActivityController
import evlaria.location.activityDetection.UserProvider
import evlaria.location.geofence.BringgGeofence
import evlaria.location.home.HomeBaseGeofenceManager
import evlaria.logging.BringgLog
import evlaria.logging.db.LogRoomDB
import evlaria.logging.db.LogStorage
import evlaria.logging.db.LogStorageProvider
import evlaria.logging.report.LogsReportSupervisor
import evlaria.models.BringgUser
import evlaria.models.User
import evlaria.models.configuration.Configuration
import evlaria.models.tasks.Task
import evlaria.providers.BatteryStateProvider
import evlaria.providers.ConfigProvider
import evlaria.providers.ForegroundServiceStateProvider
import evlaria.providers.GeofenceRegistrationProvider
import evlaria.providers.LocalUserProvider
import evlaria.providers.LocationProvider
import evlaria.providers.NotificationProvider
import evlaria.providers.NotificationProviderWrapper
import evlaria.providers.SdkInstanceProvider
import evlaria.providers.SdkSettingsProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskFetcherProvider
import evlaria.providers.TaskProvider
import evlaria.providers.WaypointProvider
import evlaria.services.controllers.ForegroundServiceManager
import evlaria.shift.EndShiftCallback
import evlaria.shift.GetShiftResultCallback
import evlaria.shift.Shift
import evlaria.shift.ShiftEventsListener
import evlaria.shift.ShiftPollingExecutor
import evlaria.shift.ShiftStatusUpdater
import evlaria.shift.SimpleShiftStorage
import evlaria.shift.StartShiftCallback
import evlaria.storage.db.SdkDbStorage
import evlaria.storage.db.encrypt.DatabasePasswordProvider
import evlaria.storage.kvs.BringgKeyValueStorage
import evlaria.tasks.NoteActions
import evlaria.tasks.NoteActionsExecutor
import evlaria.tasks.TaskActionsExecutor
import evlaria.tasks.WaypointActions
import evlaria.tasks.WaypointActionsExecutor
import evlaria.tasks.cluster.ClusterActions
import evlaria.util.DeviceCountryUtil
import evlaria.util.DeviceIdGenerator
import evlaria.util.Executors
import evlaria.util.PhoneNumberTool
import evlaria.util.Utils
import evlaria.util.js.JavascriptEvaluator
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import org.json.JSONObject
import java.io.IOException

/**
 * The hub of the SDK: builds every part once, joins them as their constructors ask, and is itself
 * the small providers they share (configuration, user, shift and network state, ...). It owns the
 * two lifecycles that span parts: the session (login to logout) and the shift (start to end),
 * starting and stopping polling, realtime, the shift service and the location work with them.
 *
 * The server is the one the SDK settings name, read from the host's manifest meta-data
 * ([META_API_URL], [META_REALTIME_URL]); without them the region's servers are used.
 */
internal class BringgSDKClient(
    context: Context,
    @Suppress("UNUSED_PARAMETER") appConfiguration: EmptyAppConfiguration,
    /** The task and break lists in memory, as task fetches fill them and the task providers read them. */
    private val memoryStorage: TasksBreaksMemoryStorage,
    /** Where task actions and realtime events write their changes to the task list. */
    private val taskMemoryUpdater: TaskMemoryUpdater,
    private val realTimeEventCallback: RealTimeEventCallback,
    @Suppress("UNUSED_PARAMETER") permissionVerifier: EmptyPermissionVerifier,
    notificationProvider: NotificationProvider,
    private val loginStateListener: LoginStateListener
) : ConfigProvider, LocalUserProvider, LoginStateProvider, LogoutApi, ShiftActions, ShiftStateProvider,
    NetworkStateProvider, SdkSettingsProvider, SdkInstanceProvider, TaskFetcherProvider, TaskEventHandlerProviders,
    PollingUserStateProvider, ForegroundServiceStateProvider, BatteryStateProvider, LocationProvider, UserProvider,
    GeofenceRegistrationProvider, BringgTaskStateListener, ShiftEventsListener, ShiftSyncActionProvider,
    RealTimeConnectionEventCallback, NetworkStateUpdateable, BringgHttpErrorListener, AsyncRequestCallback,
    LogStorageProvider, LoginStateListener, LocationListener {

    /**
     * The application context is kept so long-lived parts do not hold a shorter-lived one; the
     * given context is used only when applicationContext is null.
     */
    private val context: Context = context.applicationContext ?: context
    private val executors = SDKExecutors()
    private val keyValueStorage = BringgKeyValueStorage(this.context)

    /**
     * This is read from the manifest during construction, so an unknown auto-arrive or auto-leave
     * value throws here, before any other part is built.
     */
    override val sdkSettings: SdkSettings = readSdkSettings(this.context)
    override val sdkInstance: BringgSDKClient get() = this

    /**
     * When the manifest names an API URL, the environment starts as LOCAL; otherwise it starts as
     * the default environment.
     */
    private val environmentStore = EnvironmentStore(keyValueStorage,
        if (sdkSettings.getBringgApiUrl() != null) BringgEnvironment.LOCAL else BringgEnvironment.default())
    private val endPointConfig = EndPointConfig(environmentStore, sdkSettings)
    private val configChangeNotifier = ConfigChangeNotifier()
    private val configurationStore = SdkConfigurationStore(keyValueStorage, executors, configChangeNotifier)
    /**
     * This must stay above dbStorage, because initializers run in declaration order and dbStorage,
     * the log database, the message storage and the chat database all open with this password.
     */
    private val dbPassword = databasePassword()
    private val dbStorage = SdkDbStorage(this.context, dbPassword, executors)
    private val deviceIdGenerator = DeviceIdGenerator(keyValueStorage)
    /**
     * This is assigned at the top of the init block, before the first log line, so that line and
     * all later ones are persisted.
     */
    private val logStorage: LogStorage

    // network
    private val requestQueue = RequestQueueExecutor(dbStorage, this, executors.network())
    private val httpErrorCallback: BringgHttpErrorCallBack
    private val httpExecutor: BringgLongProcessHttpRequestExecutor
    private val networkTrafficCallback = BringgNetworkTrafficCallback(null, this)
    private val apiManager: ApiManager
    private val realTimeConnection: BringgRealTimeConnection
    private val longProcessMonitor: LongProcessRequestMonitor

    // account
    private val userAccount: SdkUserAccount
    private val logsReportSupervisor: LogsReportSupervisor

    // shift
    private val foregroundServiceManager: ForegroundServiceManager
    private val shiftStatusUpdater: ShiftStatusUpdater
    private val shiftPollingExecutor: ShiftPollingExecutor
    private val pollingHandler: PollingHandler
    /**
     * This starts false and is written only in shiftStarted and shiftEnded, which move to the main
     * thread first, as MutableLiveData.setValue requires.
     */
    private val shiftActive = MutableLiveData(false)

    /**
     * This becomes true when the shift service reports through the result receiver, and false
     * again at the end of shiftEnded. It is read by isForegroundServiceRunning and by both shift
     * methods.
     */
    @Volatile
    private var shiftServiceRunning = false

    /**
     * Realtime connect and reconnect, connection errors and updateState write this field. Only
     * NETWORK_STATE_ONLINE makes isConnectionStatusOnline true.
     */
    @Volatile
    private var networkState = StateNetwork.NETWORK_STATE_UNKNOWN

    // tasks
    private val taskFetcher: SdkTaskFetcher
    private val taskActions: TaskActionsExecutor
    private val waypointActions: WaypointActionsExecutor
    private val noteActions: NoteActionsExecutor
    private val clusterActions: ClusterActions
    private val imageStorage: ImageStorage
    private val inventoryActions: InventoryActionsExecutor
    private val taskScanActions: TaskScanActions
    private val inventoryScanActions: InventoryScanActions
    private val adminMessages: AdminMessageStorage
    private val runDataProvider: RunDataProvider
    private val floatingInventory: FloatingInventoryData

    /**
     * The host sets this listener, and the forwarding listener built in init reads it on each
     * inventory change; while it is null, the changes go nowhere.
     */
    @Volatile
    private var inventoryChangedListener: InventoryItemChangedListener? = null

    // location
    private val locationServices: SdkLocationServices

    // chat: its endpoints are beside the API's, called with the account's token; its database is
    // encrypted like the SDK's
    private val chatHttpService by lazy {
        ChatHttpService(endPointConfig.getApiEndpoint() + "/", userAccount, Utils.getVersionName(context), ChatResponseParser(),
            context.packageName)
    }
    /**
     * onLoggedOut clears this helper, so a logout creates it even when chat was never used.
     */
    private val chatDbHelper by lazy { ChatDbHelper(context, dbPassword) }

    override val batteryState = BatteryState(this.context)

    /**
     * Only onLocationChanged sets this. endShift reads it and sends it with the shift end.
     */
    @Volatile
    override var lastLocation: Location? = null
        private set

    /** Told each location fix too (the customer client's current location). */
    @Volatile
    private var locationListener: LocationListener? = null

    /**
     * The two anonymous objects below read locationServices only when their methods run. That
     * field is assigned further down in this block, so those methods must not be called before the
     * block finishes.
     */
    init {
        // The log database is opened before enablePersistentLog, so the starting line below is
        // already persisted.
        logStorage = LogRoomDB(this.context, dbPassword)
        BringgLog.enablePersistentLog(logStorage)
        BringgLog.info(TAG, "starting, api=${endPointConfig.getApiEndpoint()}, environment=${environmentStore.environment}")

        // HTTP: requests go straight out or through the persisted queue
        httpErrorCallback = BringgHttpErrorCallBack(this, object : LocationManagerProvider {
            override fun updateLocationRequest() = locationServices.locationUpdater.updateLocationRequest()
        }, executors)
        // long-process requests (e.g. creating a group) are tracked by the monitor until done
        longProcessMonitor = LongProcessRequestMonitor(this.context, notificationProvider, configurationStore)
        // The monitor is built first because the executor takes it. When the system gives no
        // Android ID, androidId() falls back to the generated device id.
        httpExecutor = BringgLongProcessHttpRequestExecutor(this.context, endPointConfig, configurationStore, httpErrorCallback,
            BringgRetryPolicy(), networkTrafficCallback, longProcessMonitor, deviceIdGenerator.deviceId, androidId(), requestQueue)
        // This closes the loop with the queue: queued requests go out through this executor from
        // now on.
        requestQueue.init(httpExecutor)
        apiManager = ApiManager(this.context, GsonUtil.getGson(), executors, httpExecutor, this, object : LocationReportInfo {
            override fun getSecondsSinceLastLocationReport() = locationServices.locationUpdater.getSecondsSinceLastLocationReport()
        }, configurationStore, httpErrorCallback, deviceIdGenerator)
        // The configuration store existed before apiManager, so it learns its API only now.
        // Anything it fetches needs this step.
        configurationStore.configurationApi = apiManager
        // The monitor polls through apiManager, which did not exist when the monitor was built.
        longProcessMonitor.initPollingRequest(apiManager)

        // account
        val resources = ResourcesRepository(this.context, executors, keyValueStorage, apiManager)
        // One PhoneNumberUtil instance serves both the country lookup and the phone tool.
        val phoneNumberUtil = PhoneNumberUtil.createInstance(this.context)
        val deviceCountry = DeviceCountryUtil(this.context, phoneNumberUtil)
        userAccount = SdkUserAccount(this.context, keyValueStorage, environmentStore, endPointConfig, apiManager,
            PostLoginOperations(configurationStore, configurationStore, resources), configurationStore, deviceCountry,
            PhoneNumberTool(phoneNumberUtil, deviceCountry), this, executors)
        // The HTTP executor, and later the realtime connection, register with the account so they
        // hear of credential changes.
        userAccount.addCredentialChangeListener(httpExecutor)
        logsReportSupervisor = LogsReportSupervisor(this.context, this, configurationStore, apiManager, keyValueStorage,
            executors, this)

        // shift
        foregroundServiceManager = ForegroundServiceManager(this.context, NotificationProviderWrapper(notificationProvider),
            this, object : ResultReceiver(Handler(Looper.getMainLooper())) {
                /** The shift service is up: a realtime connection that waited for it goes on. */
                override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                    // The receiver posts to a main-looper Handler, so this runs on the main
                    // thread, where shiftActive is written too.
                    shiftServiceRunning = true
                    // A realtime connection is started again only when a shift is on and nothing
                    // is subscribed yet. Without a shift, or with a live subscription, nothing
                    // happens.
                    if (shiftActive.value == true && !realTimeConnection.isSubscribed) realTimeConnection.reconnect()
                }
            })
        shiftStatusUpdater = ShiftStatusUpdater(apiManager, SimpleShiftStorage(keyValueStorage), keyValueStorage, this,
            deviceIdGenerator.deviceId, foregroundServiceManager, configurationStore, executors)
        // The lambda runs the local shift teardown; the polling executor decides when to call it.
        shiftPollingExecutor = ShiftPollingExecutor(shiftStatusUpdater, this) { shiftEnded() }
        // Polling runs on its own thread, named SdkPolling, which is started here before its
        // looper is passed on.
        pollingHandler = PollingHandler(configurationStore, this, this,
            HandlerThread("SdkPolling").apply { start() }.looper)

        // tasks
        taskFetcher = SdkTaskFetcher(apiManager, apiManager, pollingHandler, memoryStorage, dbStorage, executors)
        // The error callback was built before the task fetcher existed, so the fetcher is set on
        // it afterwards.
        httpErrorCallback.taskFetcher = taskFetcher
        runDataProvider = RunDataProvider(this, dbStorage, apiManager, executors)
        locationServices = SdkLocationServices(this.context, keyValueStorage, configurationStore, apiManager, this,
            memoryStorage, this, runDataProvider, this, this, dbStorage, deviceIdGenerator.deviceId, executors)
        val taskActionsProvider = TaskActionsProvider(configurationStore, userAccount)
        val inventoryActionsConfig = InventoryActionsConfigProvider(configurationStore, memoryStorage, userAccount)
        val distanceMonitor = DistanceMonitor(this, locationServices.homeManager, memoryStorage, apiManager, executors)
        taskActions = TaskActionsExecutor(configurationStore, this, memoryStorage, userAccount, taskActionsProvider,
            taskMemoryUpdater, memoryStorage, apiManager, taskFetcher, dbStorage, this, locationServices.taskGeofenceGenerator,
            this, distanceMonitor, executors)
        waypointActions = WaypointActionsExecutor(configurationStore, this, memoryStorage, taskActionsProvider,
            inventoryActionsConfig, dbStorage, apiManager, taskMemoryUpdater, this, distanceMonitor, executors)
        imageStorage = ImageStorage(configurationStore, dbStorage, IMAGE_DIRECTORY)
        noteActions = NoteActionsExecutor(this.context, memoryStorage, userAccount, dbStorage, apiManager, apiManager,
            imageStorage, taskMemoryUpdater, executors)
        clusterActions = ClusterActions(configurationStore, memoryStorage, dbStorage, apiManager, apiManager, taskMemoryUpdater)
        val itemChangedListener = object : InventoryItemChangedListener {
            override fun onInventoryChanged(items: Collection<evlaria.models.InventoryItem>) {
                inventoryChangedListener?.onInventoryChanged(items)
            }

            override fun onTaskInventoryChanged(task: Task) {
                inventoryChangedListener?.onTaskInventoryChanged(task)
            }
        }
        floatingInventory = FloatingInventoryData(configurationStore, apiManager, dbStorage, executors)
        // Floating inventory hears every change of the in-memory task list.
        memoryStorage.addTaskListChangedListener(floatingInventory)
        // in route mode the accepted tasks of the list get their waypoints' geofences during a shift
        memoryStorage.addTaskListChangedListener(object : evlaria.content.tasks.TaskListChangedListener {
            override fun onTaskListChanged(taskMap: Map<Long, Task>) {
                // With allowRemove false, geofences are added only while the generator allows
                // more; addGeofences then also requires a shift.
                if (configurationStore.configuration.isRouteMode) addFutureGeofences(allowRemove = false)
            }
        })
        inventoryActions = InventoryActionsExecutor(memoryStorage, memoryStorage, dbStorage, apiManager, floatingInventory,
            itemChangedListener)
        val scanActions = ScanActionsExecutor(configurationStore, userAccount, this, memoryStorage, memoryStorage, dbStorage,
            apiManager, inventoryActionsConfig, taskActions, noteActions, inventoryActions, taskMemoryUpdater, executors)
        taskScanActions = TaskScanActionsExecutor(scanActions, memoryStorage, executors)
        inventoryScanActions = InventoryScansExecutor(this, memoryStorage, memoryStorage, inventoryActions, dbStorage,
            apiManager, executors)
        adminMessages = AdminMessageStorage(evlaria.storage.db.MessageStorage(this.context, dbPassword), executors)
        adminMessages.init()
        // dbStorage serves as the task serializer for both JavaScript-based helpers below.
        val taskSerializer = dbStorage
        // Both helpers keep process-wide state. They evaluate on the computation executor and hand
        // results to the main thread.
        TaskActionRuleEvaluator.init(taskSerializer, TaskActionRuleFactory(this.context, JavascriptEvaluator()),
            executors.computation(), executors.mainThread())
        TaskPropertiesInjector.init(taskSerializer, TaskPropertiesJsExtractor(this.context, JavascriptEvaluator()),
            executors.computation(), executors.mainThread())
        locationServices.bindWaypointActions(this, waypointActions, memoryStorage, sdkSettingsProvider = this)
        // the homes are the teams' homes: new teams, new homes
        configChangeNotifier.teamIdsUpdateLiveData().observeForever { locationServices.homeManager.onHomesChanged() }

        // realtime
        val taskEventHandler = TaskEventHandler(configurationStore, memoryStorage, this, memoryStorage, taskMemoryUpdater,
            userAccount, this, locationServices.taskGeofenceGenerator, this, apiManager, executors, this,
            InventoryUpdateExecutor(dbStorage, apiManager, memoryStorage, itemChangedListener))
        // Tasks and breaks that a break event reloads go back into memory through onTasksLoaded.
        val breakHandler = BreakRemoteEventHandler(memoryStorage, dbStorage, object : LoadTasksAndBreaksCallback {
            override fun onLoadingDone(tasksAndBreaks: evlaria.models.TasksAndBreaks) = memoryStorage.onTasksLoaded(tasksAndBreaks)
        })
        // The wrapper stores each incoming task's JSON before the real handlers see the event.
        val sdkEvents = TaskJsonKeepingEvents(RealTimeEventCallbackSdkImpl(RunsUpdatesHandler(runDataProvider), taskEventHandler,
            WaypointEventHandler(memoryStorage, taskMemoryUpdater), adminMessages, configurationStore, breakHandler))
        // Host events and SDK events go through one dispatcher. The host side is wrapped so that a
        // logs request also runs the SDK's own report.
        realTimeConnection = BringgRealTimeConnection(this.context, endPointConfig, configurationStore, this,
            RealTimeEventDispatcher(HostRealTimeEvents(), sdkEvents, this), networkTrafficCallback, userAccount,
            shiftStatusUpdater, environmentStore, httpExecutor, RealTimeConnectionLogger(), this, this, false, this,
            longProcessMonitor)
        // The realtime connection hears credential changes, as the HTTP executor does.
        userAccount.addCredentialChangeListener(realTimeConnection)

        // Endpoints are refreshed only for a region that is not local. The refresh runs through
        // the executors, and its result is only logged here.
        if (!endPointConfig.isLocal(environmentStore.region)) {
            EndpointsFetcher(EndpointsApiProvider(), environmentStore, executors).refreshEndpoints {
                BringgLog.info(TAG, "endpoints refreshed, region=${environmentStore.region}")
            }
        }
        // The saved session is restored first, so the checks below see it. A restored login
        // resumes the logs report and floating inventory, and a shift stored as on is restarted
        // without asking the server.
        userAccount.restoreSession()
        if (isLoggedIn()) {
            logsReportSupervisor.reportIfNeeded()
            floatingInventory.init()
            // If this runs off the main thread, shiftStarted posts itself to the main thread and
            // returns at once.
            if (shiftStatusUpdater.isOnShift) shiftStarted()
        }
    }

    //region getters that DriverSdkProvider calls

    fun isLoggedInLiveData(): LiveData<Boolean> = userAccount.isLoggedInLiveData

    /**
     * The mutable field is exposed as read-only LiveData, so only this class changes it.
     */
    fun isShiftActive(): LiveData<Boolean> = shiftActive

    fun getUser(): LiveData<BringgUser?> = userAccount.userLiveData

    fun getHomeBaseManager(): HomeBaseGeofenceManager = locationServices.homeManager

    override fun getTaskFetcher(): TaskFetcher = taskFetcher

    fun getInventoryMemoryStorage(): InventoryMemoryStorage = memoryStorage

    fun getLoginApi(): LoginApi = userAccount

    override fun getTaskActions(): TaskActions = taskActions

    fun getWaypointActions(): WaypointActions = waypointActions

    fun getInventoryActions(): InventoryActions = inventoryActions

    fun getWaypointNoteActions(): NoteActions = noteActions

    fun getTaskScanActions(): TaskScanActions = taskScanActions

    fun getInventoryScanActions(): InventoryScanActions = inventoryScanActions

    /** Each form goes through its own [TaskFormSubmitter]. */
    fun getActionSubmitter(): ActionSubmitter = object : ActionSubmitter {
        // A new submitter is made for each form, with that form's data; one submission's state
        // stays apart from the next.
        override fun submitForm(formData: FormData, actionData: ActionData) {
            TaskFormSubmitter(userAccount, userAccount, memoryStorage, taskMemoryUpdater, apiManager, noteActions, formData,
                imageStorage, executors).submit(actionData)
        }
    }

    fun getClusterActions(): ClusterActions = clusterActions

    fun getAdminMessageRepository(): AdminMessageRepository = adminMessages

    fun getSdkDbStorage(): SdkDbStorage = dbStorage

    fun getSdkExecutors(): Executors = executors

    /** The chat's server side, when the merchant's configuration enables chat. */
    fun getChatService(): ChatHttpService? = chatHttpService.takeIf { getConfiguration().chatConfig.isEnabled }

    /** Where the chat keeps its users, conversations and messages. */
    fun getChatStorage(): ChatDbHelper = chatDbHelper

    /** Where the location work looks waypoints up (hands-free geofences of the task list). */
    fun setLocationWaypointProvider(provider: WaypointProvider) {
        locationServices.waypointProvider = provider
    }

    /** Told when inventory items change through inventory actions, scans and server updates. */
    fun setTaskInventoryChangedListener(listener: InventoryItemChangedListener) {
        inventoryChangedListener = listener
    }

    /** The task list in memory, as the task actions read it. */
    fun getTaskProvider(): TaskProvider = memoryStorage

    /** Reports the user's transport type to the server. */
    fun getActivityController(): ActivityController = ActivityController(this, ActivityEventReporter(apiManager, executors))

    /** Told each location fix after the SDK's own location work. */
    fun setLocationListener(listener: LocationListener) {
        locationListener = listener
    }

    //endregion

    //region providers

    override fun getConfiguration(): Configuration = configurationStore.configuration

    override fun getUserCredentials(): UserCredentials? = userAccount.getUserCredentials()

    override fun getCurrentUser(): User? = userAccount.getCurrentUser()

    override fun isLoggedIn(): Boolean = userAccount.isLoggedIn()

    override fun getUserId(): Long = userAccount.userId

    override fun isOnShift(): Boolean = shiftStatusUpdater.isOnShift

    /**
     * Each call makes a new provider and reads the current network. isConnectionStatusOnline
     * instead reads the state tracked in networkState.
     */
    override fun isNetworkAvailable(): Boolean = evlaria.connection.NetworkStateProvider(context).currentNetworkState.connected

    override fun isAuthenticated(): Boolean = isLoggedIn()

    override fun isSubscribed(): Boolean = realTimeConnection.isSubscribed

    override fun getLastEventTime(): Long = realTimeConnection.lastEventTime

    override fun isConnectionStatusOnline(): Boolean = networkState == StateNetwork.NETWORK_STATE_ONLINE

    /**
     * The range is 0 to 14 inclusive. A level of 14 is low; 15 and above are not, and a negative
     * level is never low.
     */
    override fun isLowBattery(): Boolean = batteryState.level in 0 until LOW_BATTERY_PERCENT

    override fun isForegroundServiceRunning(): Boolean = shiftServiceRunning

    override fun getLogStorage(): LogStorage = logStorage

    override fun getWayPointActions(): WaypointActions = waypointActions

    override fun noteActions(): NoteActions = noteActions

    /** Geofences for the waypoints of the accepted tasks that come next, as many as may be added. */
    override fun addFutureGeofences(allowRemove: Boolean) {
        // Only accepted tasks that are not done count; each one adds the geofences of its future
        // waypoints.
        val generator = locationServices.taskGeofenceGenerator
        val geofences = memoryStorage.taskList.filter { it.isAccepted && !it.isDone }
            .flatMap { generator.getGeofenceForFutureWayPoints(it) }
        // With allowRemove true, the generator's limit is not checked here. With no geofences at
        // all, nothing is added.
        if (geofences.isEmpty() || (!allowRemove && !generator.allowMoreFutureGeofences())) return
        addGeofences(geofences)
    }

    override fun addGeofences(geofences: List<BringgGeofence>) {
        // Geofences are registered only while on shift; otherwise the list is dropped.
        if (isOnShift()) locationServices.geofenceRequestManager.addGeofences(geofences)
    }

    override fun updateState(state: StateNetwork) {
        networkState = state
    }

    //endregion

    //region session

    override fun logout() = userAccount.logout()

    /**
     * Logs, floating inventory and the host listener come first. After that the server is asked
     * for the shift state, so a driver already on shift picks it up.
     */
    override fun onUserLoggedIn(region: String, user: User, configuration: Configuration) {
        logsReportSupervisor.reportIfNeeded()
        floatingInventory.init()
        loginStateListener.onUserLoggedIn(region, user, configuration)
        // a driver still on shift from an earlier session goes on with it
        shiftStatusUpdater.getShiftStatusFromRemote(object : GetShiftResultCallback {
            override fun onGetShiftStatusResult(shift: Shift) {
                // Only an ongoing shift is acted on; a shift that is off leaves things as they
                // are.
                if (shift.isOn) shiftStarted()
            }

            override fun onGetShiftStatusFailed(lastKnownShift: Shift?) {
                BringgLog.error(TAG, "can't get the shift state after login")
            }
        })
    }

    /** The session ended: the shift ends on this device and everything of the driver is forgotten. */
    override fun onLoggedOut() {
        // Either flag is enough to end the shift locally, so state that is only stored, or only
        // active, is still torn down before the data is cleared.
        if (shiftActive.value == true || shiftStatusUpdater.isOnShift) {
            shiftStatusUpdater.endShiftLocally()
            shiftEnded()
        }
        // The fetcher is cleared before memory and the databases, so no pending fetch refills
        // them.
        taskFetcher.clear()
        memoryStorage.clear()
        dbStorage.clearAll()
        chatDbHelper.clearAllData()
        runDataProvider.clear()
        configurationStore.clear()
        // The host hears of the logout only after all of the driver's data is cleared.
        loginStateListener.onLoggedOut()
    }

    override fun onAuthenticationError() = loginStateListener.onAuthenticationError()

    /**
     * A 401 from HTTP is handled on the main thread by the account.
     */
    override fun onHttpError401() = executors.mainThread().execute { userAccount.onAuthenticationError() }

    override fun onConnectionError(e: IOException?, request: WrappedRequest?) {
        // Any connection error marks the network offline. It stays offline until a realtime
        // connect or reconnect, or updateState, changes it.
        networkState = StateNetwork.NETWORK_STATE_OFFLINE
        BringgLog.warn(TAG, "connection error, request=${request?.url}, error=${e?.message}")
    }

    /** A queued task change that failed for good leaves the server's copy as it is: fetch it again. */
    override fun handleResponseFromAsyncRequest(request: WrappedRequest, response: WrappedResponse) {
        // Requests without a task id, or with one that is not a number, are ignored.
        val taskId = request.taskId?.toLongOrNull() ?: return
        // For example, a failed POST for task "42" that was not throttled, sent while logged in,
        // fetches task 42 again. A failed GET, a throttled request or a logged-out user fetches
        // nothing.
        if (!response.success() && !response.throttled() && !request.method.equals("GET", true) && isLoggedIn()) {
            taskFetcher.fetchTask(taskId)
        }
    }

    //endregion

    //region shift

    override val shift: Shift get() = shiftStatusUpdater.getShift()

    /**
     * The wrapper runs shiftStarted before the host's callback, so the shift work has started when
     * the host hears of it.
     */
    override fun startShift(callback: StartShiftCallback) {
        shiftStatusUpdater.startShiftAndWaitForApproval(false, object : StartShiftCallback {
            override fun onShiftStarted() {
                shiftStarted()
                callback.onShiftStarted()
            }

            override fun onShiftStartFailed(responseCode: Int) = callback.onShiftStartFailed(responseCode)

            override fun onShiftStartFailedWithOptionToForceNewShift(isForceTriggered: Boolean, responseCode: Int) =
                callback.onShiftStartFailedWithOptionToForceNewShift(isForceTriggered, responseCode)
        })
    }

    override fun endShift(callback: EndShiftCallback) {
        shiftStatusUpdater.endShift(object : EndShiftCallback {
            override fun onEndShiftSuccess() {
                shiftEnded()
                callback.onEndShiftSuccess()
            }

            override fun onEndShiftFailure(errorCode: Int) = callback.onEndShiftFailure(errorCode)

            // The end is treated as done on the device: the shift work stops even though the
            // server reply is still to come.
            override fun onEndShiftRetryLater() {
                shiftEnded()
                callback.onEndShiftRetryLater()
            }
        }, lastLocation)
    }

    override fun onShiftEndedFromRemote(id: Long, reason: String) {
        BringgLog.info(TAG, "shift $id ended from remote, device=$reason")
        // Id 0 ends whatever shift is current. For example, with current shift 7, remote ids 7 and
        // 0 end it and 8 is ignored.
        if (shiftStatusUpdater.getShift().id == id || id == 0L) {
            shiftStatusUpdater.endShiftLocally()
            // The shift is already over, so a pending end-shift request has nothing left to wait
            // for.
            shiftStatusUpdater.stopWaitingForEndShiftResponse()
            shiftEnded()
        }
    }

    override fun syncShiftStateWithServerForceBypassQueue(callback: ResultCallback<Throwable>) {
        shiftStatusUpdater.syncShiftStateWithServerForceBypassQueue(object : GetShiftResultCallback {
            override fun onGetShiftStatusResult(shift: Shift) {
                // The server's state wins both ways: on starts the shift work, off stops it.
                if (shift.isOn) shiftStarted() else shiftEnded()
                // The cast lets null be passed as the result meaning no error.
                @Suppress("UNCHECKED_CAST")
                (callback as ResultCallback<Throwable?>).onResult(null)
            }

            // A failed sync changes nothing locally and reports an exception carrying the last
            // known shift.
            override fun onGetShiftStatusFailed(lastKnownShift: Shift?) =
                callback.onResult(IllegalStateException("shift state sync failed, last known=$lastKnownShift"))
        })
    }

    /** The shift is on: the work that runs during a shift starts, once. */
    private fun shiftStarted() {
        // The method moves to the main thread before touching shiftActive, which LiveData
        // requires.
        if (Looper.myLooper() != Looper.getMainLooper()) return executors.mainThread().execute { shiftStarted() }
        // A second call while the shift is active does nothing, so starts from login, restore and
        // server sync do not double the work.
        if (shiftActive.value == true) return
        BringgLog.info(TAG, "shift started, shift=${shiftStatusUpdater.getShift()}")
        shiftActive.value = true
        // The shift state logic starts only when the service has not already reported running.
        if (!shiftServiceRunning) shiftStatusUpdater.startShiftStateLogic()
        // Open-task polling, shift polling, realtime and location start in that order.
        pollingHandler.start(PollingRequestType.REQUEST_GET_OPEN_TASKS, false)
        shiftPollingExecutor.startPolling()
        realTimeConnection.connect()
        locationServices.start()
    }

    /** The shift is off: the shift work stops. */
    private fun shiftEnded() {
        // Teardown moves to the main thread for the same reason as shiftStarted.
        if (Looper.myLooper() != Looper.getMainLooper()) return executors.mainThread().execute { shiftEnded() }
        // This returns only when neither flag shows a running shift. A service that runs without
        // an active shift is still stopped.
        if (shiftActive.value != true && !shiftServiceRunning) return
        BringgLog.info(TAG, "shift ended")
        shiftActive.value = false
        pollingHandler.stopAll()
        shiftPollingExecutor.stopPolling()
        realTimeConnection.disconnect()
        locationServices.stop()
        shiftStatusUpdater.stopShiftService()
        // The flag is cleared after stopShiftService, so a later start begins the shift state
        // logic again.
        shiftServiceRunning = false
    }

    //endregion

    //region task progress

    override fun onTaskStarted(task: evlaria.models.Task) {
        locationServices.onTaskStarted(task)
    }

    override fun onWayPointCheckIn(waypoint: evlaria.models.Waypoint) {
        locationServices.onLocationFrequencyChanged()
    }

    /**
     * Leaving a waypoint whose task is not done passes the left and the next waypoint ids to the
     * location work.
     */
    override fun onTaskCheckOutAndNotDone(task: evlaria.models.Task, wayPointId: Long, nextWayPointId: Long) {
        locationServices.onWaypointLeft(wayPointId, nextWayPointId)
    }

    override fun onActiveTaskCleared(taskId: Long) {
        locationServices.onLocationFrequencyChanged()
    }

    override fun onTaskRemoved(taskId: Long) {
        locationServices.onTaskRemoved(taskId)
    }

    //endregion

    //region realtime

    override fun onRealTimeConnected() {
        // A realtime connection counts as proof the network is online, which clears an earlier
        // connection error.
        networkState = StateNetwork.NETWORK_STATE_ONLINE
    }

    override fun onRealTimeReconnected() {
        networkState = StateNetwork.NETWORK_STATE_ONLINE
    }

    /** Events missed while not subscribed are caught up by fetching the open tasks. */
    override fun onRealTimeSubscribed() {
        // Each new subscription fetches the open tasks, so events missed while unsubscribed are
        // caught up.
        taskFetcher.getOpenTasks()
    }

    override fun onRealTimeDisconnected() {
        BringgLog.warn(TAG, "realtime disconnected during the shift")
    }

    /** The host's realtime events, plus the logs report that the server asks for. */
    private inner class HostRealTimeEvents : RealTimeEventCallback by realTimeEventCallback {
        /**
         * The SDK sends its logs report before the host hears of the request.
         */
        override fun onShareLogsRequest() {
            logsReportSupervisor.reportIfNeeded()
            realTimeEventCallback.onShareLogsRequest()
        }
    }

    /** The SDK's realtime events; the tasks they bring are stored as sent, like fetched ones. */
    private inner class TaskJsonKeepingEvents(private val events: RealTimeEventCallbackSdk) : RealTimeEventCallbackSdk by events {
        /**
         * keep runs before forwarding, so the task JSON is stored when the handlers act on the
         * event.
         */
        override fun onNewTask(args: JSONObject) = keep(args).also { events.onNewTask(args) }

        override fun onNewTaskToGrab(args: JSONObject) = keep(args).also { events.onNewTaskToGrab(args) }

        override fun onNewBroadcastedTask(args: JSONObject) = keep(args).also { events.onNewBroadcastedTask(args) }

        override fun onTaskUpdate(args: JSONObject) = keep(args).also { events.onTaskUpdate(args) }

        private fun keep(task: JSONObject) {
            // Only a positive id is stored. A missing id reads as 0 through optLong, so {"id":0}
            // and {} are both skipped.
            if (task.optLong("id") > 0) dbStorage.saveTaskJson(listOf(task))
        }
    }

    //endregion

    /** Each location fix: kept as the last location and handed to the location work. */
    override fun onLocationChanged(location: Location) {
        // The last location is stored first, then the SDK's location work runs, and the host's
        // listener comes last.
        lastLocation = location
        locationServices.onLocationChanged(location)
        locationListener?.onLocationChanged(location)
    }

    /** The password of the SDK's encrypted databases, made on first use and kept by the key store. */
    private fun databasePassword(): ByteArray {
        val provider = DatabasePasswordProvider(context, keyValueStorage)
        // The password is kept in slot 0. An empty result means none exists yet, so one is created
        // there; the string becomes bytes in UTF-8.
        return provider.getPassword(0).ifEmpty { provider.createPassword(0) }.toByteArray()
    }

    /**
     * When the system returns no Android ID, the generated device id is used in its place.
     */
    @Suppress("HardwareIds")
    private fun androidId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: deviceIdGenerator.deviceId

    companion object {
        private const val TAG = "BringgSDKClient"
        private const val IMAGE_DIRECTORY = "DriverSdk"
        /**
         * isLowBattery uses this limit: levels below it, from 0 up, count as low.
         */
        private const val LOW_BATTERY_PERCENT = 15

        /** Manifest meta-data of the host app: the API server and the realtime server of the SDK. */
        const val META_API_URL = "evlaria.sdk.API_URL"
        const val META_REALTIME_URL = "evlaria.sdk.REALTIME_URL"

        /** ENABLED, DISABLED or USE_CONFIGURATION (the default). */
        const val META_AUTO_ARRIVE = "evlaria.sdk.AUTO_ARRIVE_BY_LOCATION"
        const val META_AUTO_LEAVE = "evlaria.sdk.AUTO_LEAVE_BY_LOCATION"

        /** The SDK settings of the host app's manifest meta-data. */
        internal fun readSdkSettings(context: Context): SdkSettings {
            // Without meta-data an empty Bundle is used, so every getString below returns null and
            // the builder's defaults stay.
            val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
                ?: Bundle.EMPTY
            return SdkSettings.Builder().apply {
                apiUrl = metaData.getString(META_API_URL)
                realtimeUrl = metaData.getString(META_REALTIME_URL)
                // valueOf matches names exactly, so "ENABLED" works, while "enabled" or an unknown
                // name throws IllegalArgumentException during construction.
                metaData.getString(META_AUTO_ARRIVE)?.let { autoArriveByLocation(SdkSettings.FeatureMode.valueOf(it)) }
                metaData.getString(META_AUTO_LEAVE)?.let { autoLeaveByLocation(SdkSettings.FeatureMode.valueOf(it)) }
            }.build()
        }
    }
}

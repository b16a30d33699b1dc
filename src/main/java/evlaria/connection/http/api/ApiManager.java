/*
 * Acts as a single facade for the driver API. The constructor builds one sub-manager per API area,
 * and all of them share the same HttpConnectionManager, LastLocationProvider and ErrorCallback.
 * Most interface methods simply forward to the matching sub-manager. The location update, location
 * history and route optimisation methods build their own JSON payloads and send them through
 * userApiManager's connection. Static helpers sort a WrappedRequest by HTTP method and URL path,
 * and two analytics reports are handed to the background executor instead of running on the
 * caller's thread.
 */
package evlaria.connection.http.api;

import driver.action.flow.api.DriverActionFlowApiManager;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.collection.LongSparseArray;
import androidx.lifecycle.LiveData;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import evlaria.ApiConfigProvider;
import evlaria.ErrorCallback;
import evlaria.SDKExecutors;
import evlaria.account.LoginResponse;
import evlaria.account.LoginResponseMapper;
import evlaria.actions.ActionData;
import evlaria.analytics.TaskEvent;
import evlaria.analytics.events.LocationEvent;
import evlaria.analytics.task_broadcast.TaskBroadcastEvent;
import evlaria.configuration.resources.TranslateResponse;
import evlaria.connection.NetworkBackgroundExecutor;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.callbacks.ProgressListener;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.connection.http.models.DistanceMatrix;
import evlaria.connection.http.models.RapidSOSParams;
import evlaria.connection.http.models.WrappedRequest;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.connection.long_process_request.LongProcessApi;
import evlaria.connection.long_process_request.LongProcessApiManager;
import evlaria.content.ResultCallback;
import evlaria.content.customer.CreateCustomerRequest;
import evlaria.content.floating_inventory.ScanRequestData;
import evlaria.controllers.LastLocationProvider;
import evlaria.controllers.network_events_counter.EventsCounterApi;
import evlaria.device.DeviceConfiguration;
import evlaria.device.DeviceConfigurationReporterApi;
import evlaria.driver.model.result.AcceptRunResult;
import evlaria.driver.model.result.FloatingInventoryScanResult;
import evlaria.driver.model.result.FloatingItemsResponse;
import evlaria.driver.model.result.TakeOwnershipResult;
import evlaria.history.TasksHistoryApi;
import evlaria.history.payments.PaymentsHistoryApi;
import evlaria.history.payments.PaymentsHistoryApiManager;
import evlaria.history.payments.models.PaymentsHistoryResponse;
import evlaria.location.beacon.BeaconEvent;
import evlaria.location.locationreport.LocationReportInfo;
import evlaria.location.parking_detection.ParkingDetectorData;
import evlaria.location.regiondetection.SmartAlertData;
import evlaria.location.regiondetection.StepItem;
import evlaria.logging.report.LastLogRequestedAtResponse;
import evlaria.models.BluetoothTrigger;
import evlaria.models.Break;
import evlaria.models.Inventory;
import evlaria.models.InventoryBuilder;
import evlaria.models.InventoryItem;
import evlaria.models.LocationReportData;
import evlaria.models.QuestionResult;
import evlaria.models.Scan;
import evlaria.models.TaskData;
import evlaria.models.User;
import evlaria.models.Vehicle;
import evlaria.models.WayPointUpdatedDataFromApp;
import evlaria.models.enums.DriverActionRule;
import evlaria.models.enums.ImageType;
import evlaria.models.runs.Run;
import evlaria.models.tasks.Task;
import evlaria.providers.MaskedPhoneProvider;
import evlaria.routeoptimization.RouteOptimizationResult;
import evlaria.runs.AvailableRunsCallback;
import evlaria.shift.EndShiftResultCallback;
import evlaria.shift.Shift;
import evlaria.tasks.CreateGroupTaskRequest;
import evlaria.tasks.CreateTaskRequest;
import evlaria.util.DeviceIdGenerator;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements every API interface at once, so callers can hold one object typed by whichever
 * interface they need while each call is routed to the sub-manager built for that area.
 */
public class ApiManager
        extends BaseApiManager
        implements ConfigurationApi, ShiftsApi, HomeApi,
        AnalyticsApi, DeliveryBlocksApi, UpdateLocationApi, ActivityApi, TasksApi, TrafficApi,
        BreaksApi, CustomerApi, TasksHistoryApi, PushRegistrationApi, FeedbackApi, LocalizationApi,
        SilentReportTaskApi, WaypointApi, DeviceConfigurationReporterApi, PaymentsHistoryApi, AddressCommentApi,
        ScanApi, ParkingDrivingStateApi, LongProcessApi, UserActionsApi, VehiclesApi, RunsApi, MaskedPhoneProvider, DepositsApi,
        ETAApi, EventsCounterApi, EmergencyApi, GeocodeApi, NoteApi, LogsReportApi, AuthenticationApi,
        TaskInventoryApi, FloatingInventoryApi {

    public static final String TAG = "ApiManager";

    /**
     * The API base URL is this host with the "/api" segment appended.
     */
    public static final String BASE_API_HOST_PRODUCTION = "https://driver-api.example";
    public static final String BASE_API_URL_PRODUCTION = BASE_API_HOST_PRODUCTION + "/api";

    /**
     * Relative request paths used by this class and shared as public constants; most begin with a
     * slash and are appended after the base URL.
     */
    public static final String PATH_REPORT_ERROR_SINGLE = "/driver_alerts";
    public static final String FEEDBACK_PATH = "/driver_feedback";

    /**
     * isOpenTasksRequest matches this path as a substring, so any GET whose path contains it
     * counts as an open-tasks request.
     */
    public static final String OPEN_TASKS_PATH = "/tasks/open";
    public static final String ACTION_ACCEPT = "/accept";
    /**
     * Unlike the single-task actions such as accept or start, the mass action names carry no
     * leading slash.
     */
    public static final String ACTION_ACCEPT_ALL = "mass_accept";
    public static final String ACTION_START = "/start";
    public static final String ACTION_ARRIVE = "/checkin";
    public static final String ACTION_LEAVE = "/checkout";
    public static final String ACTION_FINISH = "/finish";
    public static final String ACTION_MASS_CHECKOUT = "mass_checkout";

    public static final String ACTION_NOTNOW = "/notnow";
    public static final String VALIDATION_API_PATH = "/tokens/remind";

    public static final String TOKENS_API_PATH = "/tokens";
    /**
     * The signatures and photos paths are handed to the driver action flow upload, and each picks
     * the upload target and file name used there.
     */
    public static final String SIGNATURES_API_PATH = "/signatures";
    public static final String PHOTOS_API_PATH = "/photos";

    public static final String WAY_POINTS_API_PATH = "/way_points/";
    public static final String TASK_INVENTORY_PATH = "/inventories";
    public static final String USER_LOGS_API_PATH = "/user/client_logs";
    public static final String LOGIN_WITH_QR_CODE_TOKEN = "/tokens/login_with_qr_code_token";
    public static final String PUSH_API_PATH = "/push_registrations";
    /**
     * The trailing slash matters: isGetTaskByIdRequest tests paths for this exact substring, and
     * the open-tasks and batch paths contain it too.
     */
    public static final String TASKS_API_PATH = "/tasks/";
    public static final String ACTION_REJECT = "/reject";
    public static final String ACTION_REJECT_ALL = "mass_reject";
    public static final String ACTION_PAUSE = "/pause";
    public static final String ACTION_CANCEL = "/cancel";
    /**
     * Like the mass actions, "missed" carries no leading slash.
     */
    public static final String ACTION_MISSED = "missed";


    public static final String SHIFT_API_PATH = "/shift";
    /**
     * updateLocationHistory posts its batched locations to this path.
     */
    public static final String LOCATION_HISTORY_API_PATH = "/user/update_location_history";
    public static final String LEFT_HOME_API_PATH = "/user/left_home";
    public static final String GOT_HOME_API_PATH = "/user/got_home";
    public static final String PATH_MASKED_NUMBER = "/masked_phone_number";

    /**
     * updateLocation sends its PUT to this bare path, and several user paths below are built by
     * prefixing it.
     */
    public static final String USER_API_PATH = "/user";
    /**
     * Resolves to "/user/out_of_traffic"; the traffic-detected and mobile-configuration paths
     * below are built the same way.
     */
    public static final String PATH_OUT_OF_TRAFFIC = USER_API_PATH + "/out_of_traffic";
    public static final String PATH_TRAFFIC_DETECTED = USER_API_PATH + "/traffic_detected";

    public static final String PATH_UPDATE_USER_CONFIGURATION = USER_API_PATH + "/update_mobile_configuration";

    public static final String ACTION_NOTES = "/notes";
    public static final String PATH_PAYMENT = "/driver_payments";
    public static final String PATH_UPDATE_PRIORITY = "/tasks/update_priorities";
    public static final String PATH_SCAN = "/scan";
    public static final String PATH_TIP_ONLY = "/driver_payments/tip_only";
    public static final String PATH_TAKE_OWNERSHIP = "/scan/take_ownership";
    public static final String PATH_CONFIRM_CASH = "/driver_payments/cash";

    @NonNull
    public final Context context;

    /**
     * The same instance is given to the shift and user sub-managers, so both read one shared
     * record of location reporting.
     */
    @NonNull
    public final LocationReportInfo locationReportInfo;

    /**
     * Holds the SDKExecutors passed to the constructor, which the assignment requires to be a
     * NetworkBackgroundExecutor. It runs two analytics reports off the caller's thread and is also
     * given to the shift, scan, run, geocode and floating inventory sub-managers.
     */
    @NonNull
    public final NetworkBackgroundExecutor networkBackgroundExecutor;

    /**
     * Also given to the task and ETA sub-managers.
     */
    @NonNull
    public final ApiConfigProvider apiConfigProvider;

    //----------------- API children request servers ------------------------

    @NonNull
    public AuthenticationApi loginApi;

    /**
     * Built with the shared location report info and the background executor in addition to the
     * common connection, location and error arguments.
     */
    @NonNull
    public ShiftApiManager shiftApiManager;

    @NonNull
    public ConfigurationApiManager configurationApiManager;

    @NonNull
    public CustomerApiManager customerApiManager;

    /**
     * Serves the task, note, inventory and silent-report calls, and owns the wayPointApiManager
     * that missedWayPoints reaches into directly.
     */
    @NonNull
    public TaskApiManager taskApiManager;

    /**
     * Besides its own calls, its connection, locationReportInfo and isSuccessResponse are used
     * directly by updateLocation and optimizeRoute, and its connection also by
     * updateLocationHistory.
     */
    @NonNull
    public UserApiManager userApiManager;

    @NonNull
    public PaymentApiManager paymentApiManager;

    @NonNull
    public ScanApiManager scanApiManager;

    @NonNull
    public DepositsApiManager depositsApiManager;

    /**
     * Typed by interface and built from the connection alone, so unlike the other sub-managers it
     * is given no last location provider or error reporter.
     */
    @NonNull
    public BreaksApi breaksApi;

    /**
     * reportEventsCount and the beacon alert report are wrapped in the background executor before
     * reaching this object; its other reports run on whatever thread calls them.
     */
    @NonNull
    public AnalyticsApi analyticsApi;

    @NonNull
    public RunApiManager runApiManager;

    /**
     * Also serves the delivery-block invite analytics report.
     */
    @NonNull
    public DeliveryBlocksApiManager deliveryBlocksApiManager;

    @NonNull
    public ActivityApiManager activityApiManager;

    /**
     * The only sub-manager given the DeviceIdGenerator; logout calls into it to unregister before
     * logging out.
     */
    @NonNull
    public PushRegistrationApiManager pushRegistrationApiManager;

    @NonNull
    public FeedbackApiManager feedbackApiManager;

    @NonNull
    public LocalizationApiManager localizationApiManager;

    @NonNull
    public PaymentsHistoryApiManager paymentsHistoryApiManager;

    /**
     * Final and assigned once in the constructor. The image and signature uploads pass it the
     * photos or signatures path and a file name taken from this class.
     */
    @NonNull
    public final DriverActionFlowApiManager driverActionFlowApi;

    @NonNull
    public AddressCommentApiManager addressCommentApiManager;

    @NonNull
    public LongProcessApiManager longProcessApiManager;

    @NonNull
    public ParkingApiManager parkingApiManager;

    @NonNull
    public VehiclesApiManager vehiclesApiManager;

    @NonNull
    public ETAApiManager etaApiManager;

    @NonNull
    public GeocodeApiManager geocodeApiManager;

    /**
     * Final and typed by its interface; it serves the ResultCallback-based floating inventory
     * calls, including one of the two assignScan overloads.
     */
    @NonNull
    public final FloatingInventoryApi floatingInventoryApi;

    //--------------- End of request servers --------------------


    public ApiManager(@NonNull Context context,
                      @NonNull Gson gson,
                      @NonNull SDKExecutors networkBackgroundExecutor,
                      @NonNull HttpConnectionManager connection,
                      @NonNull LastLocationProvider lastLocationProvider,
                      @NonNull LocationReportInfo locationReportInfo,
                      @NonNull ApiConfigProvider apiConfigProvider,
                      @NonNull ErrorCallback errorReporter,
                      @NonNull DeviceIdGenerator deviceIdGenerator) {
        // The base class receives the same connection, location provider and error reporter that
        // every sub-manager below is built with.
        super(connection, lastLocationProvider, errorReporter);
        this.context = context;
        this.locationReportInfo = locationReportInfo;
        // Stored under the NetworkBackgroundExecutor type, though it is the SDKExecutors argument;
        // the same object goes to the sub-managers below that take an executor.
        this.networkBackgroundExecutor = networkBackgroundExecutor;
        this.apiConfigProvider = apiConfigProvider;

        // instantiate apis managers
        loginApi = new LoginApiManager(connection, lastLocationProvider, errorReporter, new LoginResponseMapper());
        // Every field is set here before any API method can run. No sub-manager is handed another,
        // so the order of construction does not matter, and all of them send requests through the
        // one shared HttpConnectionManager.
        shiftApiManager = new ShiftApiManager(connection, lastLocationProvider, locationReportInfo, errorReporter, networkBackgroundExecutor);
        configurationApiManager = new ConfigurationApiManager(connection, lastLocationProvider, errorReporter);
        customerApiManager = new CustomerApiManager(connection, lastLocationProvider, gson, errorReporter);
        // The task sub-manager needs the API config provider and Gson in addition to the shared
        // trio.
        taskApiManager = new TaskApiManager(connection, lastLocationProvider, apiConfigProvider, gson, errorReporter);
        userApiManager = new UserApiManager(connection, lastLocationProvider, locationReportInfo, errorReporter);
        paymentApiManager = new PaymentApiManager(connection, lastLocationProvider, errorReporter);
        scanApiManager = new ScanApiManager(connection, lastLocationProvider, errorReporter, networkBackgroundExecutor);
        depositsApiManager = new DepositsApiManager(connection, lastLocationProvider, errorReporter);
        // Gets only the connection; breaks calls therefore use no last location and report no
        // errors through the shared ErrorCallback.
        breaksApi = new BreaksApiManager(connection);
        analyticsApi = new AnalyticsApiManager(connection, lastLocationProvider, gson, errorReporter);
        runApiManager = new RunApiManager(connection, lastLocationProvider, errorReporter, networkBackgroundExecutor);
        deliveryBlocksApiManager = new DeliveryBlocksApiManager(connection, lastLocationProvider, errorReporter);
        activityApiManager = new ActivityApiManager(connection, lastLocationProvider, errorReporter);
        // Only push registration gets the device id generator.
        pushRegistrationApiManager = new PushRegistrationApiManager(connection, lastLocationProvider, errorReporter, deviceIdGenerator);
        feedbackApiManager = new FeedbackApiManager(connection, lastLocationProvider, errorReporter);
        localizationApiManager = new LocalizationApiManager(connection, lastLocationProvider, errorReporter);
        paymentsHistoryApiManager = new PaymentsHistoryApiManager(connection, lastLocationProvider, errorReporter, gson);
        addressCommentApiManager = new AddressCommentApiManager(connection, lastLocationProvider, errorReporter);
        longProcessApiManager = new LongProcessApiManager(connection, lastLocationProvider, errorReporter);
        parkingApiManager = new ParkingApiManager(connection, lastLocationProvider, errorReporter);
        driverActionFlowApi = new DriverActionFlowApiManager(connection, lastLocationProvider, errorReporter);
        vehiclesApiManager = new VehiclesApiManager(connection, lastLocationProvider, errorReporter);
        // The ETA sub-manager is the other one, after the task sub-manager, that receives the API
        // config provider.
        etaApiManager = new ETAApiManager(connection, lastLocationProvider, errorReporter, apiConfigProvider);
        geocodeApiManager = new GeocodeApiManager(connection, lastLocationProvider, errorReporter, networkBackgroundExecutor);
        floatingInventoryApi = new FloatingInventoryApiManager(connection, lastLocationProvider, errorReporter, networkBackgroundExecutor);
    }

    /**
     * Splits the task ids out of a batch-get URL query and returns an empty array for any other
     * request. For the query "task_ids[]=5&task_ids[]=7", the first replace gives
     * "task_ids[]=5,7", the second gives "5,7", and the split gives ["5","7"]. The replacements
     * must run in this order: stripping "task_ids[]=" first would leave "5&7", which splits into a
     * single piece.
     */
    @NonNull
    public static String[] getTaskIds(@NonNull WrappedRequest wrappedRequest) {
        boolean isTaskBatchGet = isTaskBatchGetRequest(wrappedRequest);
        if (isTaskBatchGet) {
            // Uses the encoded query, so ids come back exactly as they appear in the URL text; the
            // query is expected to hold only task_ids[] entries, since any other parameter stays
            // attached to the neighbouring id.
            String url = Uri.parse(wrappedRequest.getUrl()).getEncodedQuery();
            return url.replace("&task_ids[]=", ",").replace("task_ids[]=", "").split(",");
        } else {
            return new String[0];
        }
    }

    /**
     * The method test ignores case, so "get" and "GET" both match; the path only needs to contain
     * "/tasks/open" somewhere.
     */
    public static boolean isOpenTasksRequest(@NonNull WrappedRequest wrappedRequest) {
        return wrappedRequest.getMethod().equalsIgnoreCase("GET") && wrappedRequest.getUrlPath().contains(OPEN_TASKS_PATH);
    }

    public static boolean isGetTaskByIdRequest(@NonNull WrappedRequest wrappedRequest) {
        // "/tasks/" also occurs in the open-tasks and batch-get paths, so the non-null task id is
        // what sets a single-task fetch apart from those.
        return wrappedRequest.getMethod().equalsIgnoreCase("GET") && wrappedRequest.getUrlPath().contains(TASKS_API_PATH) && wrappedRequest.getTaskId() != null;
    }

    public static boolean isTaskBatchGetRequest(@NonNull WrappedRequest wrappedRequest) {
        // Matches GET requests whose path contains the batch segment; getTaskIds relies on this
        // test before it parses the query.
        return wrappedRequest.getMethod().equalsIgnoreCase("GET") &&
                wrappedRequest.getUrlPath().contains("/tasks/batch_get/");
    }


    //region Auth
    @NonNull
    @Override
    public LoginResponse loginWithPhone(@NonNull String phone,
                                        @NonNull String code,
                                        @Nullable String deviceToken,
                                        @NonNull String sdkVersion) {
        // The authentication calls all forward unchanged to loginApi and return its LoginResponse
        // as is; the sdkVersion argument is used only by phone login.
        return loginApi.loginWithPhone(phone, code, deviceToken, sdkVersion);
    }

    @NonNull
    @Override
    public LoginResponse loginWithEmail(@NonNull String email,
                                        @NonNull String password,
                                        @Nullable String deviceToken) {
        return loginApi.loginWithEmail(email, password, deviceToken);
    }

    @NonNull
    @Override
    public LoginResponse loginWithQRCode(@NonNull String dropOffLocationId, @NonNull String qrCode) {
        return loginApi.loginWithQRCode(dropOffLocationId, qrCode);
    }

    @NonNull
    @Override
    public LoginResponse refreshTokens(@NonNull String refreshToken) {
        return loginApi.refreshTokens(refreshToken);
    }

    @NonNull
    @Override
    public LoginResponse loginWithOIDCToken(@NonNull String token) {
        return loginApi.loginWithOIDCToken(token);
    }

    /// Logout from the API, this is part of the AuthenticationApi interface.
    /// Unregisters from the Push Service before logging out.
    @Override
    public void logout(@Nullable ResponseCallback callback) {
        // This call runs first and in the same thread, so if it throws, loginApi.logout is never
        // reached and the callback is not called.
        unregisterFromPushService();
        loginApi.logout(callback);
    }

    @Override
    public boolean requestPhoneVerificationCode(@NonNull String phone) {
        return loginApi.requestPhoneVerificationCode(phone);
    }

    @Override
    public boolean requestResendPassword(@NonNull String email) {
        return loginApi.requestResendPassword(email);
    }

    @NonNull
    @Override
    public String createLoginUrl(@NonNull String url, @NonNull String code) {
        // Builds the login URL from the given URL and code through loginApi; no request is sent
        // from here.
        return loginApi.createLoginUrl(url, code);
    }
    //endregion

    //region Shift handling
    @Override
    public void startShift(long shiftId, String uuid, boolean forceStartShift, boolean allowedToCreateNewShift, ResponseCallback responseCallback) {
        // The shift calls pass their arguments and callbacks unchanged to shiftApiManager; results
        // arrive through the callback rather than a return value.
        shiftApiManager.startShift(shiftId, uuid, forceStartShift, allowedToCreateNewShift, responseCallback);
    }

    @Override
    public void endShift(int battery,
                         @Nullable Location location,
                         @NonNull EndShiftResultCallback callback) {
        shiftApiManager.endShift(battery, location, callback);
    }

    @Override
    public void getShiftStatusByQueue(@NonNull String uuid, @NonNull ResponseCallback callback) {
        // Two ways of reading shift status are offered: one through the connection's request queue
        // and one that bypasses it, both reporting through the callback.
        shiftApiManager.getShiftStatusByQueue(uuid, callback);
    }

    @Override
    public void getShiftStatusWithoutQueue(@NonNull String uuid, @NonNull ResponseCallback callback) {
        shiftApiManager.getShiftStatusWithoutQueue(uuid, callback);
    }

    @Override
    public void shiftAck(int ackType, long shiftId, String uuid, String lastHeartBeatAction, @Nullable HttpResponseCallback callback) {
        shiftApiManager.shiftAck(ackType, shiftId, uuid, lastHeartBeatAction, callback);
    }

    @Override
    @Nullable
    public List<Shift> fetchShiftsHistory() {
        // Returns whatever the shift sub-manager returns, which the annotation allows to be null.
        return shiftApiManager.fetchShiftsHistory();
    }

    @Override
    public void createPendingShift(@NonNull String dropOffLocation, boolean force, @NonNull ResponseCallback callback) {
        shiftApiManager.createPendingShift(dropOffLocation, force, callback);
    }
    //endregion

    //region Configuration
    @Nullable
    @Override
    @WorkerThread
    public JSONObject getConfiguration() {
        // Marked as a worker-thread call, so it blocks for the response and must not run on the
        // main thread.
        return configurationApiManager.getConfiguration();
    }
    //endregion

    //region customer handling

    @Nullable
    public JSONObject getCustomer(long customerId) {
        // Not part of an implemented interface, so it is reachable only through the ApiManager
        // type.
        return customerApiManager.getCustomer(customerId);
    }

    @WorkerThread
    @Nullable
    @Override
    public JSONObject createCustomer(@NonNull CreateCustomerRequest customer) {
        // Blocking customer creation; the caller must be on a worker thread.
        return customerApiManager.createCustomer(customer);
    }

    //endregion

    //region breaks handling

    @Nullable
    @Override
    public List<Break> getBreaks() {
        // Breaks calls go to the BreaksApiManager built from the connection alone.
        return breaksApi.getBreaks();
    }

    @Override
    public void startBreak(long breakId, double latitude, double longitude, long timestamp, int type) {
        // Start and end take the same coordinates, timestamp and type arguments; the caller
        // supplies the timestamp rather than this class.
        breaksApi.startBreak(breakId, latitude, longitude, timestamp, type);
    }

    @Override
    public void endBreak(long breakId, double latitude, double longitude, long timestamp, int type) {
        breaksApi.endBreak(breakId, latitude, longitude, timestamp, type);
    }
    //endregion

    //region data objects fetch operations
    @Nullable
    @Override
    public JSONObject getTasks() {
        // Blocking task list fetch whose result may be null.
        return taskApiManager.getTasks();
    }
    //endregion

    //region Delivery Blocks
    @Nullable
    @Override
    public JSONObject getDeliveryBlocks() {
        return deliveryBlocksApiManager.getDeliveryBlocks();
    }

    @Nullable
    @Override
    public JSONObject assignToDeliveryBlock(long deliveryBlockId) {
        // Assignment and unassignment both take only the delivery block id and return the
        // sub-manager's JSON reply.
        return deliveryBlocksApiManager.assignToDeliveryBlock(deliveryBlockId);
    }

    @Nullable
    @Override
    public JSONObject unassignToDeliveryBlock(long deliveryBlockId) {
        return deliveryBlocksApiManager.unassignToDeliveryBlock(deliveryBlockId);
    }

    @Override
    public void getTasksByQueue(@NonNull HttpResponseCallback httpResponseCallback) {
        // Listed with the delivery-block calls but served by the task sub-manager; the response
        // reaches only the callback.
        taskApiManager.getTasksByQueue(httpResponseCallback);
    }

    @NonNull
    @WorkerThread
    @Override
    public WrappedResponse fetchTask(long taskId) {
        // Blocking single-task fetch that returns the raw WrappedResponse, unlike getTaskByQueue,
        // which reports the same kind of request through a callback.
        return taskApiManager.fetchTask(taskId);
    }

    @Override
    public void getTaskByQueue(long taskId, @NonNull HttpResponseCallback httpResponseCallback) {
        taskApiManager.getTaskByQueue(taskId, httpResponseCallback);
    }

    @Override
    @WorkerThread
    public void batchGetTasks(@NonNull Collection<Long> tasksWc, @NonNull HttpResponseCallback httpResponseCallback) {
        // Batch fetch whose requests carry task_ids[] entries; getTaskIds reads those ids back
        // from such a request's query.
        taskApiManager.batchGetTasks(tasksWc, httpResponseCallback);
    }

    @NonNull
    @WorkerThread
    @Override
    public WrappedResponse getFutureTasks() {
        return taskApiManager.getFutureTasks();
    }
    //endregion

    //region NoteApi
    @Override
    public JSONObject getNote(long task_id, long note_id) {
        // Notes are fetched through the task sub-manager by task id and note id.
        return taskApiManager.getNote(task_id, note_id);
    }
    //endregion

    //region TasksApi

    @Override
    public void accept(long taskId, @NonNull ResponseCallback callback) {
        // Only accept and finish among the single-task actions take a callback; the rest give the
        // caller no result.
        taskApiManager.accept(taskId, callback);
    }

    @Override
    public void massAccept(@NonNull List<Long> taskIds) {
        // The mass accept and reject calls take a list of task ids, while massStart and
        // massCheckIn take a primitive array.
        taskApiManager.massAccept(taskIds);
    }

    @Override
    public void massReject(@NonNull List<Long> taskIds) {
        taskApiManager.massReject(taskIds);
    }

    @Override
    public void notNow(long task_id) {
        taskApiManager.notNow(task_id);
    }

    @Override
    public void reject(long task_id) {
        taskApiManager.reject(task_id);
    }

    public void pause(long task_id) {
        // Lacks an override, so pause is not part of TasksApi and is only reachable through the
        // ApiManager type.
        taskApiManager.pause(task_id);
    }

    @Override
    public void cancel(long task_id, long reason, @Nullable String customReason) {
        // The numeric reason is always sent, and customReason may be null when no free text is
        // given.
        taskApiManager.cancel(task_id, reason, customReason);
    }

    @Override
    public void start(long task_id, int lifecycle) {
        taskApiManager.start(task_id, lifecycle);
    }

    @Override
    public void massStart(long[] task_ids) {
        taskApiManager.massStart(task_ids);
    }

    @AnyThread
    @Override
    public void massCheckIn(@NonNull long[] task_ids) {
        // Marked as callable from any thread.
        taskApiManager.massCheckIn(task_ids);
    }

    @AnyThread
    @Override
    public void checkIn(long task_id, long way_point_id, int lifecycle, @Nullable JsonObject jsonObject) {
        // The optional JSON object is passed on with the check-in; checkout takes no such extra
        // data.
        taskApiManager.checkIn(task_id, way_point_id, lifecycle, jsonObject);
    }

    @Override
    public void checkout(long task_id, long way_point_id, int lifecycle) {
        taskApiManager.checkout(task_id, way_point_id, lifecycle);
    }

    @Nullable
    @WorkerThread
    @Override
    public JSONObject updateEta(long taskId, long eta) {
        // Blocking ETA update whose reply may be null.
        return taskApiManager.updateEta(taskId, eta);
    }

    @Override
    public void finish(long task_id, @NonNull ResponseCallback callback) {
        taskApiManager.finish(task_id, callback);
    }

    @AnyThread
    @Override
    public void finishPickup(@NonNull Collection<Long> taskIds, @Nullable Collection<InventoryItem> inventoryData) {
        // The inventory collection may be null when a pickup finishes without inventory data.
        taskApiManager.finishPickup(taskIds, inventoryData);
    }

    @Override
    public void missedWayPoints(@NonNull long... wayPointIds) {
        // Goes straight to the task sub-manager's wayPointApiManager field rather than through a
        // TaskApiManager method.
        taskApiManager.wayPointApiManager.missedWayPoints(wayPointIds);
    }

    @Override
    @WorkerThread
    @Nullable
    public String getMaskedPhoneNumber(long taskId, long wayPointId) {
        // Blocking lookup that may return null.
        return taskApiManager.getMaskedPhoneNumber(taskId, wayPointId);
    }

    public JSONArray shareLocation(long task_id) {
        // Not an interface method; it returns the task sub-manager's JSON array directly.
        return taskApiManager.shareLocation(task_id);
    }

    @Override
    public void addNote(@NonNull ActionData actionData, @NonNull String properties) {
        taskApiManager.addNote(actionData, properties);
    }

    @Override
    public void addImage(@NonNull ActionData actionData, @Nullable String groupUUID, @NonNull byte[] image, @NonNull ImageType type, ProgressListener listener, ResponseCallback responseCallback) {
        // Upload progress is reported through the listener and the final outcome through
        // responseCallback.
        taskApiManager.addImage(actionData, groupUUID, image, type, listener, responseCallback);
    }

    @Override
    public void createInventory(@NonNull InventoryItem inventoryItem,
                                @NonNull ResultCallback<InventoryItem> callback) {
        // The created item is delivered through the callback, not returned.
        taskApiManager.createInventory(inventoryItem, callback);
    }

    @Override
    public void updateInventoryQuantities(@NonNull Inventory inventoryItem) {
        taskApiManager.updateInventoryQuantities(inventoryItem);
    }

    @Override
    public void updateInventoryQuantities(long way_point_id, @NonNull Collection<? extends Inventory> inventoryList, @Nullable String source) {
        // Overload for a whole way point's inventory list; the source tag may be null.
        taskApiManager.updateInventoryQuantities(way_point_id, inventoryList, source);
    }

    @Override
    public void updateRejectedInventories(long way_point_id, @NonNull String reason, @NonNull Collection<? extends Inventory> inventoryList) {
        // Rejections carry one reason string for every inventory in the collection.
        taskApiManager.updateRejectedInventories(way_point_id, reason, inventoryList);
    }

    @Override
    public void updateInventoryDetails(@NonNull InventoryBuilder inventory) {
        taskApiManager.updateInventoryDetails(inventory);
    }

    @Override
    public void submitForm(@NonNull ActionData actionData, @NonNull Map<String, Object> answers, long formId, ResponseCallback responseCallback) {
        // The answers map is keyed by string and sent with the form id.
        taskApiManager.submitForm(actionData, answers, formId, responseCallback);
    }

    public void updateTasksPriority(List<TaskData> taskDataList) {
        // Not part of an interface; forwards the whole task list for reprioritising.
        taskApiManager.updateTasksPriority(taskDataList);
    }

    @Override
    public void updatePricing(long wayPointId, double price, double secondPrice, double leftToBePaid) {
        // The price, second price and amount left to be paid are passed through as given.
        taskApiManager.updatePricing(wayPointId, price, secondPrice, leftToBePaid);
    }

    @Override
    public void updateExtras(long taskId, @NonNull JSONObject extras) {
        taskApiManager.updateExtras(taskId, extras);
    }

    @Nullable
    @WorkerThread
    @Override
    public JSONObject submitTask(@NonNull CreateTaskRequest createTaskRequest) {
        // Both task submissions block and may return null.
        return taskApiManager.submitTask(createTaskRequest);
    }

    @Nullable
    @WorkerThread
    @Override
    public JSONObject submitTaskFromScanString(@NonNull String scanString) {
        return taskApiManager.submitTaskFromScanString(scanString);
    }

    @Nullable
    @Override
    public List<Task> getTasksHistory(@Nullable Long shiftId, int page) {
        // A null shift id is allowed and passed through together with the page number.
        return taskApiManager.getTasksHistory(shiftId, page);
    }

    @Override
    public void createGroup(@NonNull CreateGroupTaskRequest createGroupTaskRequest, @NonNull ResponseCallback responseCallback) {
        // Group creation and cancellation both report through the response callback.
        taskApiManager.createGroup(createGroupTaskRequest, responseCallback);
    }

    @Override
    public void cancelGroup(long groupLeaderTaskId, ResponseCallback responseCallback) {
        taskApiManager.cancelGroup(groupLeaderTaskId, responseCallback);
    }

    @Override
    public void updateWayPoint(@NonNull WayPointUpdatedDataFromApp wayPointUpdatedDataFromApp) {
        taskApiManager.updateWayPoint(wayPointUpdatedDataFromApp);
    }

    @Override
    public void updateAnswersFlow(@NonNull ActionData actionData) {
        // Forwards the action data whose answer flow changed.
        taskApiManager.updateAnswersFlow(actionData);
    }
    //endregion

    //region UserApi

    public void addProfileImage(byte[] image) {
        // Not an interface method; the image bytes go to the user sub-manager as given.
        userApiManager.addProfileImage(image);
    }

    @Override
    public boolean updateLocation(@NonNull LocationReportData reportData, @NonNull LongSparseArray<Long> startedTasky, @NonNull String locationReportAPIVersion) {
        JsonObject payload = new JsonObject();
        JsonObject locationData = new JsonObject();
        JsonObject coords = new JsonObject();
        coords.addProperty("latitude", Double.valueOf(reportData.getLat()));
        coords.addProperty("longitude", Double.valueOf(reportData.getLng()));
        locationData.add("coords", coords);
        // Short keys are used: "a" holds accuracy and "rt" the report time, both nested with the
        // coordinates under location_data.
        locationData.addProperty("a", Float.valueOf(reportData.getAccuracy()));
        locationData.addProperty("rt", Long.valueOf(reportData.getTime()));
        payload.add("location_data", locationData);
        // "t" is the number of seconds since the last location report, read from the user
        // sub-manager's shared report info.
        payload.addProperty("t", Long.valueOf(userApiManager.locationReportInfo.getSecondsSinceLastLocationReport()));
        // The version string is sent with an "A" prefix, so a version of "3" is sent as "A3".
        payload.addProperty("v", "A" + locationReportAPIVersion);
        payload.addProperty("activity_type", Integer.valueOf(reportData.getActivityType()));
        payload.addProperty("parking_type", Integer.valueOf(reportData.getParkingType()));
        int battery = reportData.getBattery();
        // Battery is sent only when it is above zero; a reading of 0 or below leaves the key out
        // entirely.
        if (battery > 0) {
            payload.addProperty("battery", Integer.valueOf(battery));
        }
        // With no started tasks the started_tasks key is left out rather than sent as an empty
        // array.
        if (startedTasky.size() > 0) {
            JsonArray startedTasks = new JsonArray();
            for (int i = 0; i < startedTasky.size(); i++) {
                JsonObject startedTask = new JsonObject();
                long taskId = startedTasky.keyAt(i);
                // The -1 fallback is what the server receives as way_point_id whenever the lookup
                // finds nothing; a map holding 12 mapped to 34 yields one entry with task_id 12
                // and way_point_id 34.
                long wayPointId = startedTasky.get(taskId, Long.valueOf(-1L));
                startedTask.addProperty("task_id", Long.valueOf(taskId));
                startedTask.addProperty("way_point_id", Long.valueOf(wayPointId));
                startedTasks.add(startedTask);
            }
            payload.add("started_tasks", startedTasks);
        }
        String logMessage = "sending api location update, payload=" + payload.toString();
        // A PUT to the user path on the caller's thread; a null response counts as failure.
        WrappedResponse response = userApiManager.connection.sendAPIPutRequest(USER_API_PATH, payload, 1L);
        if (response != null && response.success()) {
            return userApiManager.isSuccessResponse(response.getJsonContent());
        }
        return false;
    }

    @Override
    public void updateLocationHistory(@NonNull Collection<LocationReportData> locationReportDataList, @Nullable HttpResponseCallback callback) {
        // Every entry becomes one element of the "locations" array; an empty collection still
        // posts a payload whose array is empty.
        JsonObject payload = new JsonObject();
        JsonArray locations = new JsonArray();
        for (LocationReportData reportData : locationReportDataList) {
            // The entry must hold a Location, because its coordinates, accuracy and time are read
            // with no null check.
            Location location = reportData.getLocation();
            JsonObject locationJson = new JsonObject();
            locationJson.addProperty("lat", Double.valueOf(location.getLatitude()));
            locationJson.addProperty("lng", Double.valueOf(location.getLongitude()));
            locationJson.addProperty("a", Float.valueOf(location.getAccuracy()));
            locationJson.addProperty("rt", Long.valueOf(location.getTime()));
            // Battery goes in under "b" only when the entry reports a battery status, unlike
            // updateLocation, which uses "battery" and a greater-than-zero test.
            if (reportData.hasBatteryStatus()) {
                locationJson.addProperty("b", Integer.valueOf(reportData.getBattery()));
            }
            if (reportData.hasStartedTaskIds()) {
                LongSparseArray<Long> startedTaskIds = reportData.getStartedTaskIds();
                JsonArray startedTasks = new JsonArray();
                for (int i = 0; i < startedTaskIds.size(); i++) {
                    JsonObject startedTask = new JsonObject();
                    long taskId = startedTaskIds.keyAt(i);
                    // A null way point id leaves the way_point_id key out of that task's entry
                    // instead of sending -1 as updateLocation does.
                    Long wayPointId = startedTaskIds.get(taskId);
                    startedTask.addProperty("task_id", Long.valueOf(taskId));
                    if (wayPointId != null) {
                        startedTask.addProperty("way_point_id", wayPointId);
                    }
                    startedTasks.add(startedTask);
                }
                locationJson.add("started_tasks", startedTasks);
            }
            locations.add(locationJson);
        }
        payload.add("locations", locations);
        String logMessage = "sending api location history update, payload=" + payload.toString();
        // Posted through the connection's request queue; the outcome reaches only the optional
        // callback, and this method returns nothing.
        userApiManager.connection.sendAPIPostRequestByQueue(LOCATION_HISTORY_API_PATH, payload, 0L, callback);
    }


    @Nullable
    @Override
    public JSONObject updateActivityChange(int transitionType) {
        // Activity transitions are served by their own sub-manager, not by the user sub-manager.
        return activityApiManager.updateActivityChange(transitionType);
    }

    @Override
    public void gotHome(@NonNull GotHomeReportModel wifiInfo, String deviceId, long uuid, long shiftId) {
        // The got-home report takes the Wi-Fi model, device id, uuid and shift id; left-home takes
        // the same ids plus an optional Wi-Fi detection state.
        userApiManager.gotHome(wifiInfo, deviceId, uuid, shiftId);
    }

    @Override
    public void leftHome(String deviceId, long shiftId, long uuid, @Nullable String wifiDetectionState) {
        userApiManager.leftHome(deviceId, shiftId, uuid, wifiDetectionState);
    }

    @Override
    public JSONObject trafficDetected(int traffic_level) {
        // Traffic entry and exit each return the user sub-manager's JSON reply.
        return userApiManager.trafficDetected(traffic_level);
    }

    @Override
    public JSONObject outOfTraffic() {
        return userApiManager.outOfTraffic();
    }

    public User getUser() {
        // Not an interface method; returns the user sub-manager's User.
        return userApiManager.getUser();
    }

    @Nullable
    @Override
    public LastLogRequestedAtResponse getLastLogsRequestedAt() {
        return userApiManager.getLastLogsRequestedAt();
    }

    @Override
    public boolean updateBluetoothState(boolean isBluetoothTurnedOn, BluetoothTrigger trigger) {
        // Bluetooth, GPS and device configuration reports all return the user sub-manager's
        // boolean result.
        return userApiManager.updateBluetoothState(isBluetoothTurnedOn, trigger);
    }

    public boolean updateGPSConfiguration(boolean isGpsOn) {
        // Forwards to updateGpsConfiguration on the user sub-manager; this method itself is not
        // part of an interface.
        return userApiManager.updateGpsConfiguration(isGpsOn);
    }

    @Override
    public boolean reportDeviceConfiguration(DeviceConfiguration deviceConfiguration) {
        return userApiManager.reportDeviceConfiguration(deviceConfiguration);
    }


    public boolean pay(long taskId, long wayPointId,
                       float amount, float tip, String paymentLog,
                       byte[] signature) {
        // Payment calls are not interface methods and go to the payment sub-manager; only pay
        // reports a result.
        return paymentApiManager.pay(taskId, wayPointId, amount, tip, paymentLog, signature);
    }

    public void tip(long taskId, long wayPointId, float tip, byte[] signature) {
        paymentApiManager.tip(taskId, wayPointId, tip, signature);
    }

    public void collectCash(long task_id, long way_point_id, float amount) {
        paymentApiManager.collectCash(task_id, way_point_id, amount);
    }
    //endregion

    //region ScanApi

    @Override
    public void scan(@NonNull Scan scan, @Nullable String source, @Nullable ResponseCallback callback) {
        // Source and callback are optional; the scan is forwarded as is.
        scanApiManager.scan(scan, source, callback);
    }

    @Override
    public void unload(long taskId, long waypId, @NonNull String serial, long type) {
        // The serial and numeric type are passed on with the task and way point ids.
        scanApiManager.unload(taskId, waypId, serial, type);
    }

    @NonNull
    @Override
    public LiveData<TakeOwnershipResult> takeOwnershipOnScan(@NonNull String serial) {
        // The result is delivered by observing the returned LiveData.
        return scanApiManager.takeOwnershipOnScan(serial);
    }

    @Override
    public void ocr(long task_id, long way_point_id, @NonNull String ocr_form, @NonNull byte[] image) {
        scanApiManager.ocr(task_id, way_point_id, ocr_form, image);
    }

    @Override
    public void assignScan(long taskId, long wpId, long inventoryId, @NonNull String scanValue, boolean isAfterTakeOwnership) {
        // This assignScan overload belongs to ScanApi and goes to the scan sub-manager; the
        // ScanRequestData overload goes to the floating inventory sub-manager.
        scanApiManager.assignScan(taskId, wpId, inventoryId, scanValue,isAfterTakeOwnership);
    }

    //endregion

    public void needToLeaveView(long timeToLeaveView, int shiftId, long visitedAt, long timeSpendInPosition) {
        // Not part of an interface; all four timing values go to the user sub-manager unchanged.
        userApiManager.needToLeaveView(timeToLeaveView, shiftId, visitedAt, timeSpendInPosition);
    }

    public RouteOptimizationResult optimizeRoute(@Nullable Location location) {
        // With no location the payload stays null, and that null body is what gets posted.
        JsonObject payload = null;
        if (location != null) {
            payload = new JsonObject();
            JsonObject locationJson = new JsonObject();
            locationJson.addProperty("lat", Double.valueOf(location.getLatitude()));
            locationJson.addProperty("lng", Double.valueOf(location.getLongitude()));
            locationJson.addProperty("accuracy", Float.valueOf(location.getAccuracy()));
            locationJson.addProperty("time", Long.valueOf(location.getTime()));
            payload.add("location", locationJson);
        }
        // Posted synchronously to the optimize_route path under /user.
        WrappedResponse response = userApiManager.connection.sendAPIPostRequest("/user/optimize_route", payload, 1L);
        // A missing or failed response yields a result built with -1 before any body is read.
        if (response == null || !response.success()) {
            return new RouteOptimizationResult(-1);
        }
        JSONObject jsonContent = response.getJsonContent();
        // On an accepted body the result wraps the "optimization_result" object, which may be null
        // when that key is absent; otherwise the server's error code is used, so a body holding rc
        // 7 gives a result built with 7.
        if (userApiManager.isSuccessResponse(jsonContent)) {
            return new RouteOptimizationResult(jsonContent.optJSONObject("optimization_result"));
        }
        // error code from the server, 100 when missing
        return new RouteOptimizationResult(jsonContent.optInt("rc", 100));
    }

    @Override
    public void getAvailableRuns(@NonNull AvailableRunsCallback callback) {
        // Run listing and selection both answer through their callbacks.
        runApiManager.getAvailableRuns(callback);
    }

    @Override
    public void chooseRun(long runId, @NonNull ResultCallback<AcceptRunResult> callback) {
        runApiManager.chooseRun(runId, callback);
    }

    @Override
    public void reportEventsCount(long totalEventCount, long payloadTotalLength, long secondFrom, long secondTo) {
        // Wrapped in the background executor so the caller never performs this network report
        // itself; the arguments are captured by the lambda.
        networkBackgroundExecutor.executeNetworkRequest(() ->
                analyticsApi.reportEventsCount(totalEventCount, payloadTotalLength, secondFrom, secondTo));
    }

    @Override
    public void reportBeaconAlertToBeaconsApi(int type, @NonNull String beaconId, boolean isHome,
                                              boolean isNearHome,
                                              @Nullable Double distanceToLastFoundBeaconMeters,
                                              @Nullable Location location,
                                              @Nullable Float distanceToHomeBeaconMeters) {
        // Also runs on the background executor; the nullable distances and location are captured
        // as they are at call time.
        networkBackgroundExecutor.executeNetworkRequest(() ->
                analyticsApi.reportBeaconAlertToBeaconsApi(
                        type,
                        beaconId,
                        isHome,
                        isNearHome,
                        distanceToLastFoundBeaconMeters,
                        location,
                        distanceToHomeBeaconMeters));
    }

    @Override
    public void reportBeaconEventsToAnalyticsApi(BeaconEvent[] beaconEvents) {
        // Unlike the two reports above, this and the following analytics reports run on the
        // calling thread.
        analyticsApi.reportBeaconEventsToAnalyticsApi(beaconEvents);
    }


    @Override
    public void reportRegionDetection(List<StepItem> steps, SmartAlertData data) {
        analyticsApi.reportRegionDetection(steps, data);
    }

    @Override
    public void reportTaskBroadcast(@NonNull TaskBroadcastEvent taskBroadcastEvent) {
        analyticsApi.reportTaskBroadcast(taskBroadcastEvent);
    }

    @Override
    public void reportTaskEvent(@NonNull TaskEvent taskEvent) {
        analyticsApi.reportTaskEvent(taskEvent);
    }

    @Override
    public void reportLocationEvent(@NonNull LocationEvent locationEvent) {
        analyticsApi.reportLocationEvent(locationEvent);
    }


    @Override
    public JSONObject reportAnalyticsDeliveryBlocksInvite(long confirmationTimestamp, boolean shouldOpenBlocks) {
        // Served by the delivery blocks sub-manager although it is an analytics report.
        return deliveryBlocksApiManager.reportAnalyticsDeliveryBlocksInvite(confirmationTimestamp, shouldOpenBlocks);
    }

    @Nullable
    @Override
    public TranslateResponse getStringsUrl(@NonNull String sdkVersion) {
        // Looks up the strings URL for the given SDK version; the result may be null.
        return localizationApiManager.getStringsUrl(sdkVersion);
    }

    @Nullable
    @Override
    public JSONObject getStrings(@NonNull String locale) {
        return localizationApiManager.getStrings(locale);
    }

    @Override
    public void registerToPushService(@NonNull String pushKey, @NonNull String locale, long timeOffset, @Nullable ResponseCallback callback) {
        // Sends the push key together with the locale and time offset; the callback is optional.
        pushRegistrationApiManager.registerToPushService(pushKey, locale, timeOffset, callback);
    }

    @Override
    public void unregisterFromPushService() {
        // Also called by logout before the session ends.
        pushRegistrationApiManager.unregisterFromPushService();
    }

    @Override
    public boolean sendFeedback(@NonNull String data, @Nullable byte[] logs) {
        // Logs are optional for feedback, while sendLogs requires them and goes to the user
        // sub-manager instead.
        return feedbackApiManager.sendFeedback(data, logs);
    }

    @Override
    public boolean sendLogs(@NonNull byte[] logs) {
        return userApiManager.sendLogs(logs);
    }

    @Override
    public void reportSilentStart(long taskId) {
        // The silent start, check-in and check-out reports are served by the task sub-manager.
        taskApiManager.reportSilentStart(taskId);
    }

    @Override
    public void reportSilentCheckIn(long taskId, long wptId) {
        taskApiManager.reportSilentCheckIn(taskId, wptId);
    }

    @Override
    public void reportSilentCheckOut(long taskId, long wptId) {
        taskApiManager.reportSilentCheckOut(taskId, wptId);
    }

    @Override
    public void commentAddress(long taskId, long wptId, String locationComment) {
        // The location comment is passed with the task and way point ids.
        addressCommentApiManager.commentAddress(taskId, wptId, locationComment);
    }

    @WorkerThread
    @Nullable
    @Override
    public PaymentsHistoryResponse getDailyPaymentsHistory() {
        // The daily, weekly and monthly history calls block and may return null.
        return paymentsHistoryApiManager.getDailyPaymentsHistory();
    }

    @WorkerThread
    @Nullable
    @Override
    public PaymentsHistoryResponse getWeeklyPaymentsHistory() {
        return paymentsHistoryApiManager.getWeeklyPaymentsHistory();
    }

    @WorkerThread
    @Nullable
    @Override
    public PaymentsHistoryResponse getMonthlyPaymentsHistory() {
        return paymentsHistoryApiManager.getMonthlyPaymentsHistory();
    }

    @WorkerThread
    @Nullable
    @Override
    public JSONObject getLongProcessRequests(@NonNull Collection<String> longProcessUUIDList) {
        // Blocking lookup of several long-process requests at once by their UUIDs.
        return longProcessApiManager.getLongProcessRequests(longProcessUUIDList);
    }

    @Nullable
    @Override
    public JSONObject startParking(@NonNull ParkingDetectorData parkingDetectorData) {
        // Parking start and stop send the same detector data type and return the reply as JSON.
        return parkingApiManager.startParking(parkingDetectorData);
    }

    @Nullable
    @Override
    public JSONObject stopParking(@NonNull ParkingDetectorData parkingDetectorData) {
        return parkingApiManager.stopParking(parkingDetectorData);
    }

    @Nullable
    @Override
    public List<Vehicle> getVehicles() {
        // Listing may return null, and updateVehicle reports success as a boolean.
        return vehiclesApiManager.getVehicles();
    }

    @Override
    public boolean updateVehicle(long vehicleId) {
        return vehiclesApiManager.updateVehicle(vehicleId);
    }

    @AnyThread
    @Override
    public void uploadImageOnDriverActionFlow(long timevector, @NonNull byte[] image, @Nullable String uuid, long actionId, @NonNull DriverActionRule rule) {
        // The image and signature uploads share one manager method and differ only in path and
        // file name: images go to the photos path as "image.jpeg", signatures to the signatures
        // path as "signature.jpeg".
        driverActionFlowApi.uploadFileOnDriverActionFlow(timevector, image, actionId, PHOTOS_API_PATH, "image.jpeg", rule);
    }

    @AnyThread
    @Override
    public void uploadSignatureOnDriverActionFlow(long timevector, @NonNull byte[] signature, @Nullable String uuid, long actionId, @NonNull DriverActionRule rule) {
        driverActionFlowApi.uploadFileOnDriverActionFlow(timevector, signature, actionId, SIGNATURES_API_PATH, "signature.jpeg", rule);
    }

    @AnyThread
    @Override
    public void submitFormOnDriverActionFlow(long timevector, @NonNull Map<String, Object> answers, @Nullable String uuid, long actionId, @NonNull DriverActionRule rule, @Nullable ResponseCallback responseCallback) {
        // Unlike the uploads, form submission passes the uuid and the optional callback on to the
        // flow manager.
        driverActionFlowApi.submitFormOnDriverActionFlow(timevector, answers, uuid, actionId, rule, responseCallback);
    }

    @AnyThread
    @Override
    public void submitQuestionResultsOnDriverActionFlow(long timevector, @NonNull List<QuestionResult> results, @NonNull DriverActionRule rule) {
        // Question results are sent with the time vector and the rule.
        driverActionFlowApi.submitQuestionResultsOnDriverActionFlow(timevector, results, rule);
    }

    @NonNull
    @Override
    public Collection<Run> getRunsById(@NonNull Collection<Long> runIds) {
        // Returns a non-null collection for the requested run ids.
        return runApiManager.getRunsById(runIds);
    }

    @Nullable
    @Override
    public JSONArray fetchOpenDeposits() {
        // Open and done deposits come back as JSON arrays, the next amounts as an object; each may
        // be null.
        return depositsApiManager.fetchOpenDeposits();
    }

    @Nullable
    @Override
    public JSONArray fetchDoneDeposits() {
        return depositsApiManager.fetchDoneDeposits();
    }

    @Nullable
    @Override
    public JSONObject fetchNextDepositAmounts() {
        return depositsApiManager.fetchNextDepositAmounts();
    }

    @Override
    public void submitDeposit(long deposit_id, float final_deposit_amount, @NonNull List<Long> tasks,
                              @Nullable byte[] slip, @NonNull ResponseCallback responseCallback) {
        // The slip image is optional, and the covered task ids are sent with the final amount.
        depositsApiManager.submitDeposit(deposit_id, final_deposit_amount, tasks, slip, responseCallback);
    }

    @WorkerThread
    @Nullable
    @Override
    public JSONObject searchCustomerByPhone(@NonNull String phone) {
        // Customer search by phone or email blocks and may return null.
        return customerApiManager.searchCustomerByPhone(phone);
    }

    @WorkerThread
    @Nullable
    @Override
    public JSONObject searchCustomerByEmail(@NonNull String email) {
        return customerApiManager.searchCustomerByEmail(email);
    }

    @Nullable
    @Override
    public DistanceMatrix calcETAToDestination(double destLat, double destLng, double originLat, double originLng) {
        // Destination coordinates come before origin coordinates, so callers must pass them in
        // that order.
        return etaApiManager.calcETAToDestination(destLat, destLng, originLat, originLng);
    }

    @Override
    public void sendETAToHome(long etaTS, long distance, @NonNull String etaPolyline, boolean isLastUpdate, @NonNull ResponseCallback responseCallback) {
        // The ETA timestamp, distance and polyline are sent, with a flag marking the last update.
        etaApiManager.sendETAToHome(etaTS, distance, etaPolyline, isLastUpdate, responseCallback);
    }

    @WorkerThread
    @Override
    public boolean rapidSOS(@Nullable RapidSOSParams rapidSOSParams) {
        // Blocking emergency call; its parameters may be null.
        return userApiManager.rapidSOS(rapidSOSParams);
    }

    @Override
    public void getAddresses(@NonNull String query, @NonNull ResponseCallback callback) {
        // Address search and place details both answer through the callback.
        geocodeApiManager.getAddresses(query, callback);
    }

    @Override
    public void getPlaceDetails(@NonNull String placeId, @NonNull ResponseCallback callback) {
        geocodeApiManager.getPlaceDetails(placeId, callback);
    }

    @Override
    public void fetchFloatingInventory(@NonNull ResultCallback<FloatingItemsResponse> callback) {
        // The floating inventory calls forward to floatingInventoryApi; the fetch, scan assignment
        // and item assignment report through callbacks.
        floatingInventoryApi.fetchFloatingInventory(callback);
    }

    @Override
    public void assignScan(@NonNull ScanRequestData scan, @NonNull ResultCallback<FloatingInventoryScanResult> callback) {
        floatingInventoryApi.assignScan(scan, callback);
    }

    @Override
    public void assignItem(long inventoryId, @NonNull String itemData, @NonNull ResultCallback<FloatingInventoryScanResult> callback) {
        floatingInventoryApi.assignItem(inventoryId, itemData, callback);
    }

    @Override
    public void unAssignScan(long inventoryId, @NonNull ScanRequestData scan) {
        // Unassigning takes the inventory id and the scan data and returns nothing.
        floatingInventoryApi.unAssignScan(inventoryId, scan);
    }

    @Override
    public void reportMissing(long inventoryId) {
        // Reports the inventory id as missing; no result is returned to the caller.
        floatingInventoryApi.reportMissing(inventoryId);
    }
}

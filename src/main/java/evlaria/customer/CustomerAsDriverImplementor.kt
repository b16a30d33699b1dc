/*
 * Keeps a single active task id, set only after a successful start and cleared on logout.
 * currentTask() re-reads that task from TaskProvider on every call, so waypoint actions see its
 * latest current waypoint. Starting runs as a callback chain: connect, then fetchAndStart, an
 * accept when needed, then start. Arrive and leave publish the refreshed task before reporting.
 * Results go through deliver, which switches to the main thread, while activeTask updates use
 * postValue and so may come from any thread.
 */
package evlaria.customer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import evlaria.NetworkStateProvider
import evlaria.ShiftActions
import evlaria.account.LoginCallback
import evlaria.account.LoginError
import evlaria.account.LoginMerchant
import evlaria.account.LoginStateProvider
import evlaria.account.oidc.OpenIdConnectLoginConfig
import evlaria.connection.NetworkResult
import evlaria.content.ResultCallback
import evlaria.driver.model.result.TaskStartResult
import evlaria.models.TaskState
import evlaria.models.enums.LoginResult
import evlaria.models.enums.LogoutResult
import evlaria.models.enums.TransportType
import evlaria.models.tasks.Task
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskProvider
import evlaria.shift.EndShiftCallback
import evlaria.shift.StartShiftCallback
import evlaria.tasks.ArriveWaypointResult
import evlaria.tasks.LeaveWaypointResult
import evlaria.tasks.TaskActionCallback
import evlaria.tasks.TaskEventListener
import evlaria.tasks.UpdateOperationResult
import evlaria.tasks.WaypointActionsExecutor
import evlaria.util.Executors
import java.util.Date

/**
 * Drives a customer through one task as if they were its driver. Starting a task first brings the
 * customer online (starts a shift), fetches the task and accepts it when needed; the waypoint
 * actions then apply to the current waypoint of that active task. Every change of the active task
 * is published to [activeTask] and told to [taskEventListener]; results reach the callbacks on the
 * main thread.
 */
class CustomerAsDriverImplementor(
    private val taskFetcher: ActiveCustomerTaskFetcher,
    private val taskActions: ActiveCustomerTaskActions,
    private val loginActions: ActiveCustomerLoginActions,
    private val shiftActions: ShiftActions,
    private val loginStateProvider: LoginStateProvider,
    private val networkStateProvider: NetworkStateProvider,
    private val shiftStateProvider: ShiftStateProvider,
    private val taskProvider: TaskProvider,
    private val taskEventListener: TaskEventListener,
    private val executors: Executors
) : ActiveCustomerActionsAndEventListener {

    /**
     * Starts with an empty TaskState, so observers get a value before any task is started.
     */
    private val activeTaskState = MutableLiveData(TaskState())

    /**
     * 0 stands for no active task; it is volatile so a write made inside a callback on one thread
     * is seen by later calls on another.
     */
    @Volatile
    private var activeTaskId = 0L

    override fun activeTask(): LiveData<TaskState> = activeTaskState

    /**
     * Each of the four login callbacks ends in exactly one delivered LoginResult.
     */
    override fun login(token: String, secret: String, region: String, callback: ResultCallback<LoginResult>) {
        loginActions.login(token, secret, region, object : LoginCallback {
            override fun onLoginSuccess() = deliver(callback, LoginResult.SUCCESS)

            override fun onLoginFailed(loginError: LoginError) = deliver(callback, loginError.toLoginResult())

            // a customer signs in to one merchant, with a token; neither choice is theirs to make
            override fun onLoginMultipleResults(merchants: List<LoginMerchant>) =
                deliver(callback, LoginResult.FAILED_INVALID_USER_ERROR)

            // A login that would need SSO is reported as a configuration error rather than
            // followed.
            override fun onShouldLoginWithSSO(config: OpenIdConnectLoginConfig) =
                deliver(callback, LoginResult.FAILED_INVALID_CONFIGURATION_ERROR)
        })
    }

    /** Goes offline (ends the shift) first when on shift; the logout waits for that. */
    override fun logout(callback: ResultCallback<LogoutResult>) {
        if (!shiftStateProvider.isOnShift) {
            doLogout(callback)
            return
        }
        // Logout runs only after the shift has ended; a failure or a retry-later answer stops it,
        // leaving the user logged in, and reports GO_OFFLINE_BEFORE_LOGOUT_FAILED.
        shiftActions.endShift(object : EndShiftCallback {
            override fun onEndShiftSuccess() = doLogout(callback)
            override fun onEndShiftFailure(errorCode: Int) = deliver(callback, LogoutResult.GO_OFFLINE_BEFORE_LOGOUT_FAILED)
            override fun onEndShiftRetryLater() = deliver(callback, LogoutResult.GO_OFFLINE_BEFORE_LOGOUT_FAILED)
        })
    }

    override fun startTask(id: Long, callback: ResultCallback<TaskStartResult>) {
        // Only SUCCESS goes on to fetch the task. A logged-out user gets NOT_LOGGED_IN, and any
        // other connect result, such as DEVICE_OFFLINE or a remote rejection, becomes NOT_ONLINE.
        connect { connectResult ->
            when (connectResult) {
                ConnectResult.SUCCESS -> fetchAndStart(id, callback)
                ConnectResult.USER_IS_NOT_LOGGED_IN -> deliver(callback, TaskStartResult.Error(TaskStartResult.ErrorCode.NOT_LOGGED_IN))
                else -> deliver(callback, TaskStartResult.Error(TaskStartResult.ErrorCode.NOT_ONLINE))
            }
        }
    }

    /**
     * Both arrive variants share arrive(): this one sends no extras, and the vehicle one sends the
     * vehicle as request extras.
     */
    override fun arriveToWaypoint(callback: ResultCallback<ArriveWaypointResult>) = arrive(null, callback)

    override fun arriveToWaypoint(vehicle: CustomerVehicle, callback: ResultCallback<ArriveWaypointResult>) =
        arrive(vehicle.toServerRequestExtras(), callback)

    override fun leaveWaypoint(callback: ResultCallback<LeaveWaypointResult>) {
        // Without an active task, or when the task has no current waypoint, the action fails at
        // once with a result code and calls nothing on taskActions.
        val task = currentTask() ?: return deliver(callback, LeaveWaypointResult(WaypointActionsExecutor.RESULT_TASK_NOT_FOUND))
        val waypoint = task.currentWayPoint
            ?: return deliver(callback, LeaveWaypointResult(WaypointActionsExecutor.RESULT_WAYPOINT_NOT_FOUND))
        // publish runs before deliver whatever the result, so the active task is refreshed even
        // after a failed leave.
        taskActions.leaveWayPoint(task.id, waypoint.id, null) { result ->
            publish(task.id)
            deliver(callback, result)
        }
    }

    override fun updateWaypointEta(eta: Date, callback: ResultCallback<UpdateOperationResult>) {
        val task = currentTask() ?: return deliver(callback, UpdateOperationResult.error(UpdateOperationResult.Error.TASK_NOT_FOUND))
        val waypoint = task.currentWayPoint
            ?: return deliver(callback, UpdateOperationResult.error(UpdateOperationResult.Error.WAYPOINT_NOT_FOUND))
        // Unlike arrive and leave, an ETA update publishes nothing; the result is only relayed.
        taskActions.updateEta(task.id, waypoint.id, eta) { deliver(callback, it) }
    }

    override fun setUserTransportType(transportType: TransportType, callback: ResultCallback<NetworkResult>) {
        // currentTask() may be null and is passed on as is, so this call has no task-not-found
        // early return.
        taskActions.reportUserTransportType(transportType, currentTask()) { deliver(callback, it) }
    }

    /** An automatic (geofence) arrive or leave changed the task. */
    fun onHandsFreeTransition(taskId: Long) = publish(taskId)

    private fun arrive(extras: JsonObject?, callback: ResultCallback<ArriveWaypointResult>) {
        val task = currentTask() ?: return deliver(callback, ArriveWaypointResult(WaypointActionsExecutor.RESULT_TASK_NOT_FOUND))
        val waypoint = task.currentWayPoint
            ?: return deliver(callback, ArriveWaypointResult(WaypointActionsExecutor.RESULT_WAYPOINT_NOT_FOUND))
        taskActions.arriveToWayPoint(task.id, waypoint.id, extras) { result ->
            publish(task.id)
            deliver(callback, result)
        }
    }

    private fun fetchAndStart(id: Long, callback: ResultCallback<TaskStartResult>) {
        taskFetcher.fetchTask(id, object : FetchTaskCallback {
            override fun onFetchTaskSuccess(task: Task) {
                // An already accepted task is started directly; otherwise it is accepted first
                // with its isFuture flag, and a refused accept ends with NOT_ACCEPTED. Any fetch
                // failure code is reported as TASK_NOT_FOUND.
                if (task.isAccepted) {
                    start(id, callback)
                    return
                }
                taskActions.acceptTask(id, task.isFuture, object : TaskActionCallback {
                    override fun onActionDone() = start(id, callback)
                    override fun onActionFailed(errorCode: Int) =
                        deliver(callback, TaskStartResult.Error(TaskStartResult.ErrorCode.NOT_ACCEPTED))
                })
            }

            override fun onFetchTaskFailure(errorCode: Int) =
                deliver(callback, TaskStartResult.Error(TaskStartResult.ErrorCode.TASK_NOT_FOUND))
        })
    }

    private fun start(id: Long, callback: ResultCallback<TaskStartResult>) {
        taskActions.startTask(id) { result ->
            if (result is TaskStartResult.Success) {
                // The id changes only on a successful start, so a failed start keeps the previous
                // active task, if there was one.
                activeTaskId = id
                publish(id)
            }
            deliver(callback, result)
        }
    }

    /** Brings the customer online: a started shift is what allows task actions. */
    private fun connect(onResult: (ConnectResult) -> Unit) {
        // Order matters: a logged-out user is refused before the shift is checked, an on-shift
        // user connects with no network check, and a shift is started only when the network is
        // available.
        when {
            !loginStateProvider.isLoggedIn -> onResult(ConnectResult.USER_IS_NOT_LOGGED_IN)
            shiftStateProvider.isOnShift -> onResult(ConnectResult.SUCCESS)
            !networkStateProvider.isNetworkAvailable() -> onResult(ConnectResult.DEVICE_OFFLINE)
            else -> shiftActions.startShift(object : StartShiftCallback {
                override fun onShiftStarted() = onResult(ConnectResult.SUCCESS)

                override fun onShiftStartFailed(responseCode: Int) = onResult(
                    when (responseCode) {
                        StartShiftCallback.RESULT_CODE_DEVICE_OFFLINE -> ConnectResult.DEVICE_OFFLINE
                        // These three codes about required pre-shift actions share one result; any
                        // other code counts as a remote rejection.
                        StartShiftCallback.RESULT_CODE_MANDATORY_ACTIONS_NOT_FULFILLED,
                        StartShiftCallback.RESULT_CODE_ACTIONS_NOT_DISPLAYED,
                        StartShiftCallback.RESULT_CODE_ACTIONS_FULFILLMENT_CANCELLED ->
                            ConnectResult.CONFIGURATION_DEMANDS_ACTIONS_NOT_TAKEN_BEFORE_BECOMING_ONLINE
                        else -> ConnectResult.ACTION_REJECTED_BY_REMOTE
                    })

                // The option to force a new shift is not taken; this counts as a rejection
                // whatever isForceTriggered is.
                override fun onShiftStartFailedWithOptionToForceNewShift(isForceTriggered: Boolean, responseCode: Int) =
                    onResult(ConnectResult.ACTION_REJECTED_BY_REMOTE)
            })
        }
    }

    /**
     * Clears the active id and posts an empty TaskState, so activeTask observers see no task after
     * logout.
     */
    private fun doLogout(callback: ResultCallback<LogoutResult>) {
        loginActions.logout()
        activeTaskId = 0L
        activeTaskState.postValue(TaskState())
        deliver(callback, LogoutResult.SUCCESS)
    }

    /**
     * An id of 0 gives null without asking TaskProvider, and a set id whose task TaskProvider no
     * longer has also gives null.
     */
    private fun currentTask(): Task? = activeTaskId.takeIf { it != 0L }?.let { taskProvider.getTaskById(it) }

    /**
     * The TaskState is posted even when the task is null, but the listener is told only when the
     * task exists.
     */
    private fun publish(taskId: Long) {
        val task = taskProvider.getTaskById(taskId)
        activeTaskState.postValue(TaskState(task))
        task?.let { taskEventListener.onTaskEvent(it) }
    }

    /**
     * Every callback result passes through here, so callers get results on the main thread
     * whatever thread produced them.
     */
    private fun <T> deliver(callback: ResultCallback<T>, result: T) {
        executors.mainThread().execute { callback.onResult(result) }
    }

    /**
     * The when covers every LoginError, e.g. TIMEOUT gives FAILED_NETWORK_ERROR and LOCKED gives
     * FAILED_INVALID_USER_ERROR; as an expression over an enum it must stay exhaustive to compile.
     */
    private fun LoginError.toLoginResult(): LoginResult = when (this) {
        LoginError.CONNECTIVITY, LoginError.TIMEOUT -> LoginResult.FAILED_NETWORK_ERROR
        LoginError.INVALID_CREDENTIALS -> LoginResult.FAILED_INVALID_USER_CREDENTIALS
        LoginError.UNAUTHORIZED_AS_DRIVER, LoginError.LOCKED -> LoginResult.FAILED_INVALID_USER_ERROR
        LoginError.INVALID_REGION, LoginError.INVALID_RESPONSE, LoginError.OPEN_ID_CONNECT ->
            LoginResult.FAILED_INVALID_CONFIGURATION_ERROR
        LoginError.CANCELED, LoginError.UNKNOWN -> LoginResult.FAILED_TO_LOGIN
    }
}

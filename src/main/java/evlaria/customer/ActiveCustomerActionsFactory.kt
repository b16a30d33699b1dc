/*
 * Builds a CustomerAsDriverImplementor by wrapping the task, waypoint, login, logout and fetcher
 * services in three small adapters that match the customer-facing interfaces. It then passes those
 * adapters, along with the shift, login, network, task and event providers and the executors, to
 * the implementor. Each adapter method forwards to a single service call and reorders or fills
 * arguments where the service signature differs. The adapters keep no state of their own, so every
 * call goes straight through to the injected service.
 */
package evlaria.customer

import com.google.gson.JsonObject

import evlaria.NetworkStateProvider
import evlaria.ShiftActions
import evlaria.TaskActions
import evlaria.account.LoginApi
import evlaria.account.LoginCallback
import evlaria.account.LoginStateProvider
import evlaria.account.LogoutApi
import evlaria.connection.NetworkResult
import evlaria.content.ResultCallback
import evlaria.driver.model.result.TaskStartResult
import evlaria.location.activityDetection.TransportTypeListener
import evlaria.models.Task
import evlaria.models.enums.TransportType
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskFetcherProvider
import evlaria.providers.TaskProvider
import evlaria.tasks.ArriveWaypointResult
import evlaria.tasks.LeaveWaypointResult
import evlaria.tasks.TaskActionCallback
import evlaria.tasks.TaskEventListener
import evlaria.tasks.UpdateOperationResult
import evlaria.tasks.WaypointActions
import evlaria.util.Executors

import java.util.Date

import kotlin.jvm.JvmStatic

object ActiveCustomerActionsFactory {
    /**
     * creates an instance of [CustomerAsDriverImplementor] responsible for driving
     * customer as if it is a driver (in some sense)
     */
    @JvmStatic fun getActiveCustomerActions(shiftActions: ShiftActions,
                                            shiftStateProvider: ShiftStateProvider,
                                            networkStateProvider: NetworkStateProvider,
                                            taskActions: TaskActions,
                                            waypointActions: WaypointActions,
                                            loginApi : LoginApi,
                                            logoutApi: LogoutApi,
                                            taskFetcherProvider: TaskFetcherProvider,
                                            taskProvider: TaskProvider,
                                            loginStateProvider: LoginStateProvider,
                                            taskEventListener: TaskEventListener,
                                            transportTypeListener: TransportTypeListener,
                                            sdkExecutors: Executors): CustomerAsDriverImplementor {
        return CustomerAsDriverImplementor(object : ActiveCustomerTaskFetcher {
            // Fetching all tasks maps to the fetcher's open-tasks request, so only open tasks are
            // asked for.
            override fun fetchAllTasks() {
                // getTaskFetcher() is called afresh on each fetch rather than cached, so every
                // call uses whatever fetcher the provider returns at that moment.
                taskFetcherProvider.getTaskFetcher().getOpenTasks()
            }

            override fun fetchTask(id: Long, callback: FetchTaskCallback) {
                taskFetcherProvider.getTaskFetcher().fetchTask(id, callback)
            }
        }, object : ActiveCustomerTaskActions {
            override fun acceptTask(taskId: Long, isFutureTask: Boolean, callback: TaskActionCallback) {
                taskActions.accept(taskId, isFutureTask, callback)
            }

            override fun startTask(taskId: Long, callback: ResultCallback<TaskStartResult>) {
                // Passes 0 as the second argument of TaskActions.startTask, which this customer
                // interface does not expose.
                taskActions.startTask(taskId, 0, callback)
            }

            override fun arriveToWayPoint(taskId: Long, wayPointId: Long, serverRequestExtras: JsonObject?, callback: ResultCallback<ArriveWaypointResult>) {
                // Arrival follows the same pattern: the third service argument is fixed at 0, and
                // the optional server extras pass through unchanged, including null.
                waypointActions.arriveToWayPoint(taskId, wayPointId, 0, serverRequestExtras, callback)
            }

            override fun leaveWayPoint(taskId: Long, wayPointId: Long, serverRequestExtras: JsonObject?, callback: ResultCallback<LeaveWaypointResult>) {
                waypointActions.leaveWayPoint(taskId, wayPointId, 0, serverRequestExtras, callback)
            }

            override fun updateEta(taskId: Long, wayPointId: Long, eta: Date, callback: ResultCallback<UpdateOperationResult>) {
               // The service takes the ETA as a number, so the Date is converted with eta.time,
               // its milliseconds since the epoch; for example, a Date one second after the epoch
               // becomes 1000.
               waypointActions.updateWaypointEta(taskId, wayPointId, eta.time, callback)
            }

            // The task argument is ignored; only the transport type and callback reach the
            // listener, so reports are not tied to a particular task.
            override fun reportUserTransportType(transportType: TransportType, task: Task?, callback: ResultCallback<NetworkResult>) {
                transportTypeListener.reportUserTransportType(transportType, callback)
            }
        }, object : ActiveCustomerLoginActions {
            override fun login(token: String, secret: String, region: String, callback: LoginCallback) {
                // LoginApi expects the region first, so the arguments are reordered from the
                // token, secret, region order of this interface.
                loginApi.loginWithQRCode(region, token, secret, callback)
            }

            // Logout has no callback in this interface, so its completion is not reported through
            // this adapter.
            override fun logout() {
                logoutApi.logout()
            }
        }, shiftActions, loginStateProvider, networkStateProvider, shiftStateProvider,
                taskProvider, taskEventListener, sdkExecutors)
    }
}

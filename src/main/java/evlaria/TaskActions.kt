package evlaria

import androidx.lifecycle.LiveData
import evlaria.content.ResultCallback
import evlaria.driver.model.result.CreateGroupTaskResult
import evlaria.driver.model.result.ExtrasUpdateResult
import evlaria.driver.model.result.MassFinishTasksResult
import evlaria.driver.model.result.TaskStartResult
import evlaria.driver.model.result.UnGroupTaskResult
import evlaria.tasks.CreateGroupTaskRequest
import evlaria.tasks.CreateTaskCallback
import evlaria.tasks.CreateTaskRequest
import evlaria.tasks.TaskActionCallback
import evlaria.tasks.TaskCancelResult
import org.json.JSONObject
import java.math.BigDecimal

/**
 * Task level actions: accept, reject, start, cancel, create, group and update tasks.
 */
interface TaskActions {
    fun accept(taskId: Long, isFutureTask: Boolean, callback: TaskActionCallback)

    /** Accepts the known, not yet accepted tasks among [taskIds] without awaiting the server. */
    fun accept(taskIds: Collection<Long>)

    /** Rejects the tasks when the configuration allows it, otherwise postpones them. */
    fun decline(taskIds: Collection<Long>)

    fun createTaskFromScan(scan: String, callback: CreateTaskCallback)

    fun createTask(request: CreateTaskRequest, callback: CreateTaskCallback)

    fun createGroup(request: CreateGroupTaskRequest): LiveData<CreateGroupTaskResult>

    fun unGroupTask(groupTaskId: Long): LiveData<UnGroupTaskResult>

    /** [type] is how the task was started; type 3 (a start the server already knows) is not sent. */
    fun startTask(taskId: Long, type: Int, callback: ResultCallback<TaskStartResult>)

    fun finishStartedTasks(callback: ResultCallback<MassFinishTasksResult>)

    fun cancelTask(taskId: Long, cancellationReason: String, customReason: String?, callback: ResultCallback<TaskCancelResult>)

    fun cancelTask(taskId: Long, cancellationReasonId: Long, customReason: String?)

    fun updatePricing(taskId: Long, paidValue: BigDecimal, leftToBePaidValue: BigDecimal, deliveryCostValue: BigDecimal)

    fun updateExtras(taskId: Long, extras: JSONObject): LiveData<ExtrasUpdateResult>

    fun rejectTask(taskId: Long)

    fun reject(taskIds: Collection<Long>)
}

package evlaria.content.polling

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import evlaria.connection.TaskResponseParser
import evlaria.connection.http.api.BreaksApi
import evlaria.connection.http.api.TasksApi
import evlaria.connection.http.callbacks.FetchFutureTasksCallback
import evlaria.connection.http.callbacks.HttpResponseCallback
import evlaria.connection.http.models.WrappedResponse
import evlaria.content.tasks.TasksBreaksMemoryStorage
import evlaria.customer.FetchTaskCallback
import evlaria.logging.BringgLog
import evlaria.models.TasksAndBreaks
import evlaria.models.tasks.PendingTasksData
import evlaria.models.tasks.Task
import evlaria.storage.db.SdkDbStorage
import evlaria.util.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches the driver's tasks from the server, one load at a time in the order asked (a task fetched
 * after a list load is answered after that list was handed on), and hands them to the
 * [OnTaskLoadedListener]. Open-task fetches are reported to the [PollingService], so polls do not
 * overlap them. A fetch with a callback only answers the callback; the caller stores the task.
 */
class SdkTaskFetcher(
    private val api: TasksApi,
    private val breaksApi: BreaksApi,
    private val pollingService: PollingService,
    /** Holds the breaks that fetches bring. */
    @JvmField val breakManager: TasksBreaksMemoryStorage,
    /** Keeps each fetched task's JSON as the server sent it. */
    private val taskJsonStorage: SdkDbStorage,
    private val executors: Executors
) : TaskFetcher {

    private val parser = TaskResponseParser()
    private val pendingTasks = MutableLiveData<PendingTasksData>()

    private val loads = java.util.concurrent.Executors.newSingleThreadExecutor()

    @Volatile
    private var onTaskLoadedListener: OnTaskLoadedListener? = null

    override fun setOnTaskLoadedListener(tasksLoadedListener: OnTaskLoadedListener?) {
        onTaskLoadedListener = tasksLoadedListener
    }

    override fun getPendingTasksLiveData(): LiveData<PendingTasksData> = pendingTasks

    override fun retrieveTasksIfAllowed() {
        if (pollingService.allowedPolling(OPEN_TASKS)) {
            getOpenTasks()
        } else {
            BringgLog.info(TAG, "open tasks fetch not allowed yet, timeLeft=${pollingService.getTimeLeftForGetServerResponse(OPEN_TASKS)}")
        }
    }

    /** Replaces the known tasks and breaks with the server's open ones. */
    override fun getOpenTasks() {
        loads.execute {
            pollingService.onNetworkRequestStarted(OPEN_TASKS)
            val response = api.getTasks()
            val tasksJson = response?.optJSONArray("tasks")
            if (response == null || tasksJson == null) {
                BringgLog.error(TAG, "failed to fetch open tasks, response=$response")
                pollingService.onNetworkRequestFailed(OPEN_TASKS)
                return@execute
            }
            pollingService.onNetworkRequestSuccess(OPEN_TASKS)

            val tasks = parsed(tasksJson).toList()
            // a failed breaks request keeps the breaks known so far
            val breaks = breaksApi.getBreaks() ?: breakManager.breaks.toList()
            parser.parsePendingTasksDataResponse(response)?.let { pendingTasks.postValue(it) }
            BringgLog.info(TAG, "fetched open tasks, count=${tasks.size}, breaks=${breaks.size}")
            onTaskLoadedListener?.onTasksLoaded(TasksAndBreaks(tasks, breaks))
        }
    }

    override fun fetchTasks(taskIds: Collection<Long>) {
        if (taskIds.isEmpty()) return
        loads.execute {
            api.batchGetTasks(taskIds, object : HttpResponseCallback {
                override fun onReceive(response: WrappedResponse) {
                    val tasksJson = if (response.success()) response.jsonContent?.optJSONArray("tasks") else null
                    if (tasksJson == null) {
                        BringgLog.error(TAG, "failed to fetch tasks $taskIds, status=${response.statusCode}")
                        return
                    }
                    parsed(tasksJson).forEach { onTaskLoadedListener?.onTaskLoaded(it) }
                }
            })
        }
    }

    override fun fetchTask(taskId: Long, callback: FetchTaskCallback) {
        loads.execute {
            val (task, status) = loadTask(taskId)
            if (task == null) callback.onFetchTaskFailure(status) else callback.onFetchTaskSuccess(task)
        }
    }

    override fun fetchTask(taskId: Long) {
        loads.execute {
            loadTask(taskId).first?.let { onTaskLoadedListener?.onTaskLoaded(it) }
        }
    }

    override fun fetchBroadcastTask(taskId: Long) {
        loads.execute {
            loadTask(taskId, broadcast = true).first?.let { onTaskLoadedListener?.onTaskLoaded(it) }
        }
    }

    override fun getFutureTasks(callback: FetchFutureTasksCallback) {
        executors.network().execute {
            val response = api.getFutureTasks()
            if (!response.success()) {
                callback.onFetchFutureTasksFailedError(response.statusCode, response.reason)
                return@execute
            }
            val tasksJson = response.jsonContent?.optJSONArray("tasks")
            if (tasksJson == null) {
                callback.onFetchFutureTasksFailedError(FetchFutureTasksCallback.ERROR_INVALID_RESPONSE, "no tasks in response")
                return@execute
            }
            val tasks = parsed(tasksJson).onEach { it.setFuture(true) }
            callback.onFetchFutureTasksSuccess(tasks)
        }
    }

    /** Forgets the pending-tasks data and the breaks, e.g. on logout. */
    override fun clear() {
        pendingTasks.postValue(null)
        breakManager.clearBreaks()
    }

    /** The task and the response status; the task is null when the fetch or the parse failed. */
    private fun loadTask(taskId: Long, broadcast: Boolean = false): Pair<Task?, Int> {
        val response = api.fetchTask(taskId)
        val json: JSONObject? = if (response.success()) response.jsonContent else null
        if (json == null) {
            BringgLog.error(TAG, "failed to fetch task $taskId, status=${response.statusCode}")
            return null to response.statusCode
        }
        if (broadcast) (json.optJSONObject("task") ?: json).put("is_broadcast", true)
        val task = TaskResponseParser.getTask(json)?.takeIf { it.isValid }
        if (task == null) BringgLog.error(TAG, "fetched task $taskId is not valid, response=$json")
        else taskJsonStorage.saveTaskJson(listOf(json.optJSONObject("task") ?: json))
        return task to response.statusCode
    }

    /** The tasks of a server task list; their JSON is stored as it came. */
    private fun parsed(tasksJson: JSONArray): Collection<Task> {
        val tasks = parser.parseTasksResponse(tasksJson) ?: return emptyList()
        taskJsonStorage.saveTaskJson(tasks.values)
        return tasks.keys
    }

    private companion object {
        const val TAG = "SdkTaskFetcher"
        val OPEN_TASKS = PollingRequestType.REQUEST_GET_OPEN_TASKS
    }
}

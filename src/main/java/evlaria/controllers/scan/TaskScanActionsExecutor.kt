/*
 * Answers three scan operations through LiveData. The inventory search runs on the computation
 * pool and posts a single result. Attaching a scan first finds the task that owns the waypoint,
 * then hands off to ScanActions. Taking ownership relays the LiveData that ScanActions returns
 * through a mediator.
 */
package evlaria.controllers.scan

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import evlaria.driver.model.result.FindInventoryResult
import evlaria.driver.model.result.TakeOwnershipResult
import evlaria.models.Inventory
import evlaria.models.InventoryItemFinder
import evlaria.models.scan.ScanData
import evlaria.providers.TaskAndWaypointProvider
import evlaria.util.Executors

/**
 * The task scans of the driver SDK, answered through LiveData: an inventory search over the task
 * list, and the [ScanActions] that attach a scan or take ownership of a scanned task.
 */
internal class TaskScanActionsExecutor(
    private val scanActions: ScanActions,
    private val taskProvider: TaskAndWaypointProvider,
    private val executors: Executors
) : TaskScanActions {

    /** The items of the open (non-cluster) tasks whose scan string matches, by waypoint. */
    override fun findInventoryItems(scanString: String, scanOptions: InventoryScanOptions): LiveData<FindInventoryResult> {
        val result = MutableLiveData<FindInventoryResult>()
        executors.computation().execute {
            // A LinkedHashMap keeps waypoints in task-list and waypoint order, so the success
            // result lists them in the order they were searched.
            val found = LinkedHashMap<evlaria.models.Waypoint, Collection<Inventory>>()
            taskProvider.taskList.filter { !it.isCluster && !it.isDone }.forEach { task ->
                task.wayPoints.forEach { waypoint ->
                    val items = task.getInventoriesByWaypointId(waypoint.id).orEmpty()
                    // With both flags set, the combined finder is used; otherwise a single set
                    // flag picks its own finder, and no flags means exact matching, e.g.
                    // partial=true, ignoreCase=false goes to findByPartialScanString.
                    val matches = when {
                        scanOptions.allowPartialScanMatching && scanOptions.allowIgnoreCaseMatch ->
                            InventoryItemFinder.findByPartialScanStringCaseInsensitive(items, scanString)
                        scanOptions.allowPartialScanMatching -> InventoryItemFinder.findByPartialScanString(items, scanString)
                        scanOptions.allowIgnoreCaseMatch -> InventoryItemFinder.findByScanStringCaseInsensitive(items, scanString)
                        else -> InventoryItemFinder.findByScanString(items, scanString)
                    }
                    // Waypoints without a match are left out, so an empty map means nothing
                    // matched on any open task.
                    if (matches.isNotEmpty()) found[waypoint] = matches
                }
            }
            // postValue is used because this runs on a pool thread.
            result.postValue(if (found.isEmpty()) FindInventoryResult.Error(FindInventoryResult.ErrorCode.ITEM_NOT_FOUND)
            else FindInventoryResult.Success(found))
        }
        return result
    }

    override fun attachScan(waypointId: Long, scanData: ScanData): LiveData<WaypointScanResult> {
        val result = MutableLiveData<WaypointScanResult>()
        val task = taskProvider.getTaskByWaypointId(waypointId)
        // An unknown waypoint is answered at once with setValue on the calling thread, which
        // LiveData requires to be the main thread.
        if (task == null) {
            result.value = WaypointScanResult.Error(WaypointScanResult.ErrorCode.TASK_NOT_FOUND)
        } else {
            scanActions.attachScan(task.id, waypointId, scanData) { result.postValue(it) }
        }
        return result
    }

    /** No answer from the server counts as a network error. */
    override fun takeOwnership(scanData: ScanData): LiveData<TakeOwnershipResult> =
        MediatorLiveData<TakeOwnershipResult>().apply {
            // Every value the source emits is forwarded, and a null one becomes a network error
            // with no details.
            addSource(scanActions.takeOwnershipAndAddScan(scanData)) {
                value = it ?: TakeOwnershipResult.Error(TakeOwnershipResult.ErrorCode.NETWORK, null)
            }
        }
}

/*
 * Keeps a driver's tasks and related data in one SQLCipher database, with most rows stored as a
 * JSON text column keyed by id. Task changes are read-modify-write edits of the stored task JSON:
 * patch reads the task, applies a change to the JSONObject and replaces the row, and patchWaypoint
 * and patchInventory edit one nested object first. Every such edit goes through write, which
 * queues the block on the disk executor and logs any exception instead of rethrowing it. Reads,
 * and the run and floating inventory writes, use the database directly on the calling thread. The
 * loadLibs call in init must run before any database access.
 */
package evlaria.storage.db

import android.content.ContentValues
import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import evlaria.actions.ActionData
import evlaria.connection.http.models.WrappedRequest
import evlaria.content.TaskSerializer
import evlaria.content.actions.callback.LoadTasksAndBreaksCallback
import evlaria.content.actions.callback.LoadTasksCallback
import evlaria.content.infrastracture.AsyncDBAccessor
import evlaria.content.infrastracture.TasksPersistentStorage
import evlaria.db.FloatingInventoryStorage
import evlaria.db.RunStorage
import evlaria.location.wifi.db.WifiScanDBInfo
import evlaria.location.wifi.db.WifiScanStorage
import evlaria.models.FloatingInventory
import evlaria.models.WifiNetworkScanHistory
import evlaria.models.inventory.FloatingInventoryItem
import evlaria.logging.BringgLog
import evlaria.models.Break
import evlaria.models.InventoryItem
import evlaria.models.NoteData
import evlaria.models.Scan
import evlaria.models.SharedLocation
import evlaria.models.TasksAndBreaks
import evlaria.models.WayPointUpdatedDataFromApp
import evlaria.models.runs.Run
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint
import evlaria.providers.TaskJsonProvider
import evlaria.storage.cachestorage.Storeable
import evlaria.util.Executors
import evlaria.util.TimeUtil
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The SDK's database, encrypted by SQLCipher with [password]. Each task is kept as the JSON the
 * server sent, and the driver's changes are written into that JSON under the keys the task parser
 * reads, so that a reload ([loadTasks]) gives the tasks as they are now. Notes, scans, shared
 * locations and done actions are kept beside the task as records. It also keeps breaks, alerts,
 * runs, the request queue ([Storeable]), the Wi-Fi scans of home detection and the floating
 * inventory, and gives the stored JSON to rules and expressions ([TaskSerializer]). Writes run in
 * order on the disk executor; reads run on the caller's thread.
 */
class SdkDbStorage(context: Context, private val password: ByteArray, private val executors: Executors) :
    SQLiteOpenHelper(context, DB_NAME, null, 1),
    AsyncDBAccessor, TasksPersistentStorage, TaskJsonProvider, TaskSerializer, Storeable, RunStorage, WifiScanStorage,
    FloatingInventoryStorage {

    /**
     * Turns records and queued requests to and from JSON text for the task_records and requests
     * tables.
     */
    private val gson = Gson()

    init {
        // SQLCipher's native libraries have to be loaded before the first getWritableDatabase
        // call, so this runs when the object is built, before any member can reach the database.
        SQLiteDatabase.loadLibs(context)
    }

    /**
     * Opened with the key on each access, so every query uses the same password given to the
     * constructor.
     */
    private val database: SQLiteDatabase get() = getWritableDatabase(password)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE tasks (id INTEGER PRIMARY KEY, json TEXT NOT NULL)")
        db.execSQL("CREATE TABLE breaks (id INTEGER PRIMARY KEY, json TEXT NOT NULL)")
        // The key (task_id, type) allows one alert per task and alert type, so a later
        // addTaskAlert for the same pair replaces the stored alert_id.
        db.execSQL("CREATE TABLE task_alerts (task_id INTEGER, type INTEGER, alert_id INTEGER, PRIMARY KEY (task_id, type))")
        // The key (task_id, kind, record_id) lets a note, scan, action and so on share an id
        // without clashing; a record with the same task, kind and id replaces the earlier one.
        db.execSQL("CREATE TABLE task_records (task_id INTEGER, kind TEXT, record_id INTEGER, json TEXT, PRIMARY KEY (task_id, kind, record_id))")
        db.execSQL("CREATE TABLE runs (id INTEGER PRIMARY KEY, json TEXT NOT NULL)")
        // The created column gives the load order in getAllRequests.
        db.execSQL("CREATE TABLE requests (id TEXT PRIMARY KEY, created INTEGER, json TEXT NOT NULL)")
        db.execSQL(WifiScanDBInfo.createTableSqlCommand)
        // The column names come from FloatingInventoryItem's constants, so that serializeToDB and
        // the cursor constructor line up with this table.
        db.execSQL("CREATE TABLE floating_inventory (${FloatingInventoryItem.ID} INTEGER PRIMARY KEY, " +
            "${FloatingInventoryItem.SERIAL} TEXT, ${FloatingInventoryItem.QUANTITY} INTEGER, " +
            "${FloatingInventoryItem.INVENTORY_ID} INTEGER, ${FloatingInventoryItem.SKU} TEXT, " +
            "${FloatingInventoryItem.EXTERNAL_ID} TEXT, ${FloatingInventoryItem.NAME} TEXT, " +
            "${FloatingInventoryItem.IMAGE_URL} TEXT, ${FloatingInventoryItem.PRICE} REAL, ${FloatingInventoryItem.WIDTH} REAL, " +
            "${FloatingInventoryItem.HEIGHT} REAL, ${FloatingInventoryItem.LENGTH} REAL, ${FloatingInventoryItem.WEIGHT} REAL)")
    }

    /**
     * Nothing is migrated: the helper is built at version 1.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    //region server JSON

    /** Stores tasks as the server sent them, replacing the stored copies. */
    fun saveTaskJson(tasks: Collection<JSONObject>) = write {
        // The id is read with getLong, so a task without a numeric "id" throws inside write, which
        // logs the error and skips the tasks that follow it.
        tasks.forEach { replace("tasks", it.getLong("id"), it) }
    }

    /**
     * Converts org.json to a Gson tree by printing the JSON and parsing it again, so the caller
     * gets a separate copy.
     */
    override fun getTaskJson(taskId: Long): JsonObject? = taskJson(taskId)?.let { JsonParser.parseString(it.toString()).asJsonObject }

    override fun getWaypointJson(waypointId: Long): JsonObject? =
        findInTasks("way_points", waypointId)?.let { JsonParser.parseString(it.toString()).asJsonObject }

    override fun getInventoryJson(id: Long): JsonObject? =
        findInTasks("task_inventories", id)?.let { JsonParser.parseString(it.toString()).asJsonObject }

    /**
     * The bare task form, without the waypoint and inventory wrapper.
     */
    override fun serializeToJson(taskId: Long): JsonObject? = getTaskJson(taskId)

    /** The task with the waypoint and task inventory an expression or rule is about (null when 0). */
    override fun serializeToJson(taskId: Long, waypointId: Long, taskInventoryId: Long): JsonObject? {
        // Without a stored task there is nothing to wrap, so waypoint and inventory are not looked
        // up.
        val task = getTaskJson(taskId) ?: return null
        return JsonObject().apply {
            add("task", task)
            // A waypoint id that no stored task holds makes getWaypointJson return null, and
            // Gson's add stores that as JSON null under the key.
            if (waypointId != 0L) add("way_point", getWaypointJson(waypointId))
            if (taskInventoryId != 0L) add("task_inventory", getInventoryJson(taskInventoryId))
        }
    }

    private fun taskJson(taskId: Long): JSONObject? =
        database.rawQuery("SELECT json FROM tasks WHERE id = ?", arrayOf(taskId.toString())).use {
            if (it.moveToFirst()) JSONObject(it.getString(0)) else null
        }

    private fun allTaskJson(): List<JSONObject> =
        database.rawQuery("SELECT json FROM tasks", null).use {
            // Reads rows until moveToNext fails, so an empty table gives an empty list.
            generateSequence { if (it.moveToNext()) JSONObject(it.getString(0)) else null }.toList()
        }

    /**
     * Searches every stored task, in table order, and returns the first nested object with the id.
     * Objects without an "id" read as 0 through optLong.
     */
    private fun findInTasks(arrayKey: String, id: Long): JSONObject? =
        allTaskJson().firstNotNullOfOrNull { it.optJSONArray(arrayKey)?.objects()?.firstOrNull { o -> o.optLong("id") == id } }

    //endregion

    //region loading

    override fun loadTasks(callback: LoadTasksCallback) {
        // The callback runs on the disk executor's thread, not on the caller's.
        executors.disk().execute { callback.onLoadingDone(readTasks()) }
    }

    override fun loadTasksAndBreaks(callback: LoadTasksAndBreaksCallback) {
        executors.disk().execute { callback.onLoadingDone(TasksAndBreaks(readTasks().toList(), readBreaks())) }
    }

    override fun getTasks(): Collection<Task> = readTasks()

    /**
     * Maps each task id to its stored status. A task JSON without "status" gives 0.
     */
    override fun getExistingTaskIds(): Map<Long, Int> = allTaskJson().associate { it.getLong("id") to it.optInt("status") }

    /**
     * Synchronous, unlike removeTask, and it deletes only the tasks row: alerts and records of the
     * task stay. It returns true when a row was deleted.
     */
    override fun removeTaskById(id: Long): Boolean = database.delete("tasks", "id = ?", arrayOf(id.toString())) > 0

    override fun taskHadAlert(taskId: Long, alertType: Int): Boolean =
        database.rawQuery("SELECT 1 FROM task_alerts WHERE task_id = ? AND type = ?",
            arrayOf(taskId.toString(), alertType.toString())).use { it.moveToFirst() }

    /**
     * Each task is built again from its stored JSON, so it includes every change the patches have
     * written.
     */
    private fun readTasks(): List<Task> = allTaskJson().map { Task(it.getLong("id"), it) }

    private fun readBreaks(): List<Break> =
        database.rawQuery("SELECT json FROM breaks", null).use {
            generateSequence { if (it.moveToNext()) Break(JSONObject(it.getString(0))) else null }.toList()
        }

    //endregion

    //region tasks

    /** Keeps the stored tasks that are in [taskList], with their status, and drops the rest. */
    override fun storeTaskList(taskList: Collection<evlaria.models.Task>) = write {
        // The list uses evlaria.models.Task, and tasks are matched to stored JSON only by id.
        val ids = taskList.associateBy { it.id }
        // Only stored rows are visited: a task in the list without a stored row is not added, and
        // a stored task missing from the list is deleted.
        allTaskJson().forEach { json ->
            val task = ids[json.getLong("id")]
            if (task == null) delete("tasks", "id = ?", arrayOf(json.getLong("id").toString()))
            else replace("tasks", task.id, json.put("status", task.status))
        }
    }

    /**
     * Adding, updating, starting, checking in and completing with a waypoint all write the same
     * snapshot of the task's progress through patchTask.
     */
    override fun addTask(task: Task) = patchTask(task)

    override fun updateTask(task: Task) = patchTask(task)

    override fun updateTaskStatus(taskId: Long, taskStatus: Int) = patch(taskId) { put("status", taskStatus) }

    override fun startTask(task: Task, startFrom: Int) = patchTask(task)

    override fun checkInTask(task: Task, endpoint: Waypoint, checkInType: Int) = patchTask(task)

    /**
     * Writes only the status code, leaving the waypoints as stored. The overload below writes the
     * whole progress snapshot.
     */
    override fun completeTask(taskID: Long) = patch(taskID) { put("status", STATUS_DONE) }

    override fun completeTask(task: Task, endpoint: Waypoint, isManual: Int) = patchTask(task)

    /**
     * Runs as one queued block. deleteTask also removes the task's alerts and records.
     */
    override fun removeTasks(removedIds: Collection<Long>) = write {
        removedIds.forEach { deleteTask(it) }
    }

    override fun cancelTask(taskId: Long) = patch(taskId) { put("status", STATUS_CANCELED) }

    override fun removeTask(taskId: Long) = write { deleteTask(taskId) }

    /**
     * The three values go into one patch, so one read and one replace of the task row.
     */
    override fun updateTaskPricing(taskId: Long, finalPrice: Double, deliveryFee: Double, tip: Double) = patch(taskId) {
        put("total_price", finalPrice).put("delivery_price", deliveryFee).put("left_to_be_paid", tip)
    }

    override fun updateTaskExtras(taskId: Long, extras: JSONObject) = patch(taskId) { put("extras", extras) }

    /**
     * A replace on the (task_id, type) key, so taskHadAlert finds the pair whether the alert is
     * new or updated.
     */
    override fun addTaskAlert(task: Task, status: Int, alertId: Long) = write {
        insertWithOnConflict("task_alerts", null, ContentValues().apply {
            put("task_id", task.id)
            put("type", status)
            put("alert_id", alertId)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Writes the waypoint's state by rewriting the task's whole progress snapshot.
     */
    override fun updateWayPointStatus(task: Task, endpoint: Waypoint) = patchTask(task)

    override fun updateWaypoint(allTaskupdates: WayPointUpdatedDataFromApp) =
        patchWaypoint(allTaskupdates.taskId, allTaskupdates.wayPointId) {
            // Only fields that are non-null are written, so a partial update leaves the other
            // waypoint keys as stored. Time windows go in the server's date format.
            with(allTaskupdates) {
                formattedAddress?.let { put("address", it) }
                secondLineAddress?.let { put("address_second_line", it) }
                startTimeWindow?.let { put("no_earlier_than", TimeUtil.getDateAsServerFormat(it)) }
                endTimeWindow?.let { put("no_later_than", TimeUtil.getDateAsServerFormat(it)) }
                customerEmail?.let { put("email", it) }
                customerPhone?.let { put("phone", it) }
                lat?.let { put("lat", it) }
                lng?.let { put("lng", it) }
            }
        }

    /**
     * Each waypoint is patched in the task named by the waypoint's own taskId, one queued write
     * per waypoint.
     */
    override fun massStartWaypoints(wp: Array<Waypoint>, taskId: Long) =
        wp.forEach { patchWaypoint(it.taskId, it.id) { put("start_time", TimeUtil.getDateAsServerFormat(taskId)) } }

    override fun massCheckInWaypoints(wp: Array<Waypoint>, taskId: Long) =
        wp.forEach { patchWaypoint(it.taskId, it.id) { put("checkin_time", TimeUtil.getDateAsServerFormat(taskId)) } }

    /**
     * Sets only the waypoint's "done" flag. The task status is left as stored.
     */
    override fun completeWayPoint(taskId: Long, waypointId: Long) = patchWaypoint(taskId, waypointId) { put("done", true) }

    /**
     * Goes through every stored task and rewrites each one whose way_points hold the id; the value
     * is stored as a boolean, so any non-zero value gives true.
     */
    override fun updateWayPointPaid(waypointId: Long, value: Long) = write {
        allTaskJson().forEach { json ->
            json.optJSONArray("way_points")?.objects()?.firstOrNull { it.optLong("id") == waypointId }?.let {
                it.put("is_paid", value != 0L)
                replace("tasks", json.getLong("id"), json)
            }
        }
    }

    /**
     * Stored as the raw long under "cash_collected"; tip_collected below is stored the same way.
     */
    override fun updateCashCollected(taskId: Long, value: Long) = patch(taskId) { put("cash_collected", value) }

    override fun updateTipCollected(taskId: Long, value: Long) = patch(taskId) { put("tip_collected", value) }

    //endregion

    //region inventory

    override fun addInventory(inventoryItem: InventoryItem) = patch(inventoryItem.taskId) {
        // Creates the task_inventories array when the task has none. The item is appended without
        // checking whether its id is already in the array.
        val items = optJSONArray("task_inventories") ?: JSONArray().also { put("task_inventories", it) }
        items.put(inventoryJson(JSONObject(), inventoryItem))
    }

    /**
     * The same path as a batch of one item.
     */
    override fun updateInventory(inventoryItem: InventoryItem) = updateInventoryItems(listOf(inventoryItem))

    override fun updateInventoryCOCType(updatedInventory: InventoryItem?, coc_msg_type: Int?) {
        if (updatedInventory == null) return
        // A null type writes JSON null, keeping the key with no value rather than removing it.
        patchInventory(updatedInventory.taskId, updatedInventory.id) { put("coc_type", coc_msg_type ?: JSONObject.NULL) }
    }

    /**
     * Each item is its own patch and its own queued write, and each one reads the task again.
     */
    override fun updateInventoryItems(inventoryItems: Collection<InventoryItem>) =
        inventoryItems.forEach { item -> patchInventory(item.taskId, item.id) { inventoryJson(this, item) } }

    /**
     * Builds a new array without the entries of that id. A task without task_inventories is
     * rewritten unchanged.
     */
    override fun removeInventory(id: Long, taskId: Long, waypointId: Long) = patch(taskId) {
        optJSONArray("task_inventories")?.let { items ->
            put("task_inventories", JSONArray(items.objects().filter { it.optLong("id") != id }))
        }
    }

    /**
     * Marks the matching inventory entry as scanned and stores the scan string and quantity on it.
     */
    override fun assignScanToInventory(taskId: Long, wpId: Long, scanId: Long, inventoryId: String, isNew: Int) =
        patchInventory(taskId, scanId) { put("scanned", true).put("scan_string", inventoryId).put("quantity", isNew) }

    /**
     * Writes onto the JSON it is given, so patching an existing entry overwrites these keys and
     * keeps the others.
     */
    private fun inventoryJson(json: JSONObject, item: InventoryItem): JSONObject = json
        .put("id", item.id).put("task_id", item.taskId).put("way_point_id", item.wayPointId)
        .put("quantity", item.currentQuantity).put("original_quantity", item.originalQuantity)
        .put("rejected_quantity", item.rejectedQuantity).put("coc_type", item.cocType ?: JSONObject.NULL)

    //endregion

    //region records

    override fun markQuestionAsDone(actionData: ActionData) = record(actionData.taskId, "question", actionData.actionId, actionData)

    /**
     * Questions and actions share the action id as record_id but differ in kind, so they never
     * replace each other.
     */
    override fun markActionAsDone(actionData: ActionData) = record(actionData.taskId, "action", actionData.actionId, actionData)

    /**
     * Stored under the note's id, so storing a note with the same id replaces the stored one and
     * removeNote can find it.
     */
    override fun storeNote(noteData: NoteData, taskId: Long, waypointId: Long) = record(taskId, "note", noteData.id, noteData)

    /**
     * The kind literal here must match the "note" used by storeNote, or nothing is deleted.
     */
    override fun removeNote(noteId: Long, taskId: Long, waypointId: Long) = write {
        delete("task_records", "task_id = ? AND kind = 'note' AND record_id = ?", arrayOf(taskId.toString(), noteId.toString()))
    }

    /**
     * Scans have no id of their own here, so each gets a record_id from System.nanoTime and every
     * call adds a new row.
     */
    override fun addScan(scan: Scan) = record(scan.taskId, "scan", System.nanoTime(), scan)

    /**
     * Keyed by the shared location id, so the same id replaces the stored record.
     */
    override fun addTaskSharedLocation(sharedLocation: SharedLocation) =
        record(sharedLocation.taskId, "shared_location", sharedLocation.id, sharedLocation)

    /**
     * The value is serialized with Gson, whatever its type.
     */
    private fun record(taskId: Long, kind: String, recordId: Long, value: Any) = write {
        insertWithOnConflict("task_records", null, ContentValues().apply {
            put("task_id", taskId)
            put("kind", kind)
            put("record_id", recordId)
            put("json", gson.toJson(value))
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    //endregion

    //region breaks

    override fun storeBreaks(breaks: Collection<Break>) = write {
        // Each break replaces its stored row.
        breaks.forEach { replace("breaks", it.id, breakJson(it)) }
    }

    /**
     * Runs on the disk executor like the other writes.
     */
    override fun removeBreak(breakId: Long) = write { delete("breaks", "id = ?", arrayOf(breakId.toString())) }

    /** Under the keys Break(JSONObject) reads. */
    private fun breakJson(b: Break) = JSONObject()
        .put("id", b.id).put("run_id", b.runId).put("position", b.priority)
        .put("estimated_start_time", b.estimatedStartTime).put("estimated_end_time", b.estimatedEndTime)
        .put("actual_start_time", b.startedAt).put("actual_end_time", b.endedAt)
        .putOpt("actual_start_lat", b.startLatitude?.takeUnless { it.isNaN() })
        .putOpt("actual_start_lng", b.startLongitude?.takeUnless { it.isNaN() })
        .putOpt("actual_end_lat", b.endLatitude?.takeUnless { it.isNaN() })
        .putOpt("actual_end_lng", b.endLongitude?.takeUnless { it.isNaN() })

    //endregion

    override fun storeBytesToFile(dest: File, bytes: ByteArray) {
        // The file is written on the disk executor too; a failure is only logged.
        executors.disk().execute {
            try {
                // Creates the missing parent folders first, so writeBytes has a folder to write
                // into.
                dest.parentFile?.mkdirs()
                dest.writeBytes(bytes)
            } catch (e: Exception) {
                // A failure here is logged as non-fatal and never reaches the caller.
                BringgLog.nonFatal(TAG, "can't write $dest", e)
            }
        }
    }

    /** Ends the database work: closes it once the writes queued so far are done. */
    override fun stopAll() {
        // Queued like the writes, so it closes the database only after the blocks already queued
        // have run.
        executors.disk().execute { close() }
    }

    /** Forgets everything stored for the signed-in driver, e.g. on logout. */
    fun clearAll() = write {
        // Clears six tables. Wi-Fi scans and floating inventory are kept.
        listOf("tasks", "breaks", "task_alerts", "task_records", "runs", "requests").forEach { delete(it, null, null) }
    }

    //region runs

    override fun getRunsByIds(runIds: Collection<Long>): Collection<Run> =
        database.rawQuery("SELECT json FROM runs", null).use {
            // Reads every stored run and keeps those whose id is in runIds, in table order. Ids
            // without a stored run are left out.
            generateSequence { if (it.moveToNext()) Run(JSONObject(it.getString(0))) else null }.filter { it.id in runIds }.toList()
        }

    /**
     * Runs on the caller's thread, not through write, so an exception here reaches the caller.
     */
    override fun saveRuns(runs: Collection<Run>) {
        runs.forEach {
            // Written under the keys Run(JSONObject) reads. Missing texts go in as JSON null, so
            // isNull turns them back into null, and status goes in as the state's code.
            database.replace("runs", it.id, JSONObject().put("id", it.id).put("title", it.title ?: JSONObject.NULL)
                .put("external_id", it.externalId ?: JSONObject.NULL).put("status", it.state.code))
        }
    }

    override fun clearRuns() {
        // Synchronous, on the caller's thread.
        database.delete("runs", null, null)
    }

    //endregion

    //region Wi-Fi scans and floating inventory

    override fun insertOrReplaceScanHistory(wifiNetworkScanHistory: WifiNetworkScanHistory) =
        WifiScanDBInfo.insertOrReplaceScanHistory(database, wifiNetworkScanHistory)

    /**
     * The Wi-Fi queries themselves live in WifiScanDBInfo, which gets the open database.
     */
    override fun getScanHistoryByPlaceId(placeId: String): List<WifiNetworkScanHistory>? =
        WifiScanDBInfo.getScanHistoryByPlaceId(database, placeId)

    /**
     * Every row is turned into an item by FloatingInventoryItem's cursor constructor, on the
     * caller's thread.
     */
    override val floatingInventory: Collection<FloatingInventoryItem>
        get() = database.rawQuery("SELECT * FROM floating_inventory", null).use {
            generateSequence { if (it.moveToNext()) FloatingInventoryItem(it) else null }.toList()
        }

    /**
     * Each item replaces any stored row with the same primary key.
     */
    override fun saveFloatingInventory(floatingInventory: Collection<FloatingInventory>) {
        floatingInventory.forEach {
            database.insertWithOnConflict("floating_inventory", null, FloatingInventoryItem.serializeToDB(it),
                SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * Synchronous; no row with that id leaves the table as it was.
     */
    override fun removeFloatingInventory(id: Long) {
        database.delete("floating_inventory", "${FloatingInventoryItem.ID} = ?", arrayOf(id.toString()))
    }

    /**
     * Synchronous, and leaves the other tables alone.
     */
    override fun clearFloatingInventory() {
        database.delete("floating_inventory", null, null)
    }

    //endregion

    //region request queue

    override fun add(request: WrappedRequest) = write {
        // A replace on the request id. The replaced row gets a new created time, so a re-added
        // request moves to the end of the load order.
        insertWithOnConflict("requests", null, ContentValues().apply {
            put("id", request.id)
            put("created", System.currentTimeMillis())
            put("json", gson.toJson(request))
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Keyed only by request id, so a copy of the request with the same id deletes it too.
     */
    override fun delete(request: WrappedRequest) = write { delete("requests", "id = ?", arrayOf(request.id)) }

    /**
     * Empties the whole request queue table.
     */
    override fun clear() = write { delete("requests", null, null) }

    /**
     * The read runs on the disk executor, after any writes already queued there, and the callback
     * runs on that thread.
     */
    override fun getAllRequests(callback: Storeable.StoredRequestsCallback) {
        executors.disk().execute {
            // Sorting by created returns the requests in the order they were last added.
            val requests = database.rawQuery("SELECT json FROM requests ORDER BY created", null).use {
                generateSequence { if (it.moveToNext()) gson.fromJson(it.getString(0), WrappedRequest::class.java) else null }.toList()
            }
            callback.onRequestsLoaded(requests)
        }
    }

    //endregion

    //region helpers

    private fun write(block: SQLiteDatabase.() -> Unit) {
        // Every write goes through here: the block runs later on the disk executor and the caller
        // doesn't wait for it.
        executors.disk().execute {
            try {
                database.block()
            } catch (e: Exception) {
                // Any exception is caught and logged, so a failed write is dropped without telling
                // the caller.
                BringgLog.nonFatal(TAG, "database write failed", e)
            }
        }
    }

    /** Applies [change] to the stored JSON of task [taskId], when the task is stored. */
    private fun patch(taskId: Long, change: JSONObject.() -> Unit) = write {
        // The read happens inside the queued block, so the change applies to the task as left by
        // the writes queued before it. A task that isn't stored is not created.
        taskJson(taskId)?.let { replace("tasks", taskId, it.apply(change)) }
    }

    /**
     * When no waypoint has the id, the task is still rewritten with its JSON unchanged.
     */
    private fun patchWaypoint(taskId: Long, waypointId: Long, change: JSONObject.() -> Unit) = patch(taskId) {
        // optJSONObject returns the object held in the array, so changing it changes the task JSON
        // that patch then stores.
        optJSONArray("way_points")?.objects()?.firstOrNull { it.optLong("id") == waypointId }?.change()
    }

    /**
     * Same lookup as patchWaypoint, on task_inventories; no matching entry leaves the task JSON
     * unchanged.
     */
    private fun patchInventory(taskId: Long, id: Long, change: JSONObject.() -> Unit) = patch(taskId) {
        optJSONArray("task_inventories")?.objects()?.firstOrNull { it.optLong("id") == id }?.change()
    }

    /** The driver's progress on [task]: its status, active waypoint and each waypoint's times. */
    private fun patchTask(task: Task) = write {
        // Unlike patch, a missing task is created, as a JSON holding only the id plus the keys
        // below.
        val json = taskJson(task.id) ?: JSONObject().put("id", task.id)
        // Status and active waypoint are copied from the in-memory task.
        json.put("status", task.status).put("active_way_point_id", task.currentWayPointId)
        // Only waypoints already in the stored JSON are updated; a waypoint only the in-memory
        // task has is not added.
        json.optJSONArray("way_points")?.objects()?.forEach { wpJson ->
            task.getWayPointById(wpJson.optLong("id"))?.let { wp ->
                wpJson.put("done", wp.isDone)
                // A time of 0 or less counts as not set, so the stored time is kept, not cleared.
                if (wp.checkinTime > 0) wpJson.put("checkin_time", TimeUtil.getDateAsServerFormat(wp.checkinTime))
                if (wp.checkoutTime > 0) wpJson.put("checkout_time", TimeUtil.getDateAsServerFormat(wp.checkoutTime))
            }
        }
        // Replaces the whole row, creating it when the task was new.
        replace("tasks", task.id, json)
    }

    /**
     * The three deletes cover each table keyed by the task: tasks, task_alerts and task_records.
     */
    private fun SQLiteDatabase.deleteTask(taskId: Long) {
        delete("tasks", "id = ?", arrayOf(taskId.toString()))
        delete("task_alerts", "task_id = ?", arrayOf(taskId.toString()))
        delete("task_records", "task_id = ?", arrayOf(taskId.toString()))
    }

    /**
     * Only for tables with id and json columns: tasks, breaks and runs. CONFLICT_REPLACE on the id
     * key turns it into insert or overwrite.
     */
    private fun SQLiteDatabase.replace(table: String, id: Long, json: JSONObject) {
        insertWithOnConflict(table, null, ContentValues().apply {
            put("id", id)
            put("json", json.toString())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Skips entries that are not objects, so a malformed entry never stops a patch.
     */
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

    //endregion

    private companion object {
        /**
         * Tag of the log lines written by write and storeBytesToFile.
         */
        const val TAG = "SdkDbStorage"
        /**
         * The database file name SQLiteOpenHelper opens.
         */
        const val DB_NAME = "evlaria_sdk.db"
        /**
         * The status code completeTask(taskID) writes into the task JSON.
         */
        const val STATUS_DONE = 4
        /**
         * The status code cancelTask writes into the task JSON.
         */
        const val STATUS_CANCELED = 7
    }
}

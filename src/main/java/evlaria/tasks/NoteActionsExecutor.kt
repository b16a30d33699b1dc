/*
 * Looks up each target task through taskProvider and, for notes, checks its waypoint before
 * touching anything, reporting TASK_NOT_FOUND or WAYPOINT_NOT_FOUND through the callback
 * otherwise. Work is spread over executors. submitImage compresses and stores on the computation
 * executor and posts its callback to the main thread. Text notes and answer flows go out on the
 * network executor, and gallery deletion runs on the disk executor. saveNote, removeNote and
 * submitNote call back on the caller's thread. Every in-memory task change is followed by
 * taskChangedListener.onTaskChanged so that observers see the updated task.
 */
package evlaria.tasks

import android.content.Context
import android.graphics.Bitmap
import android.provider.MediaStore
import evlaria.actions.ActionData
import evlaria.actions.ImageStorage
import evlaria.actions.ImageUtil
import evlaria.connection.http.api.NoteApi
import evlaria.connection.http.api.WaypointApi
import evlaria.connection.http.callbacks.ResponseCallback
import evlaria.content.ResultCallback
import evlaria.content.infrastracture.AsyncDBAccessor
import evlaria.driver.model.result.NoteResult
import evlaria.logging.BringgLog
import evlaria.models.DoneQuestion
import evlaria.models.NoteData
import evlaria.models.enums.ActionRule
import evlaria.models.enums.ImageType
import evlaria.models.enums.NoteType
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint
import evlaria.providers.LocalUserProvider
import evlaria.providers.TaskProvider
import evlaria.util.Executors
import org.json.JSONObject

/**
 * Notes, images and done marks on task waypoints. Each is applied to the task in memory and the
 * database first and reported as done then; the server request goes out after, without being
 * awaited, so a note made offline is not lost.
 */
class NoteActionsExecutor(
    private val context: Context,
    private val taskProvider: TaskProvider,
    private val localUserProvider: LocalUserProvider,
    private val db: AsyncDBAccessor,
    private val noteApi: NoteApi,
    private val waypointApi: WaypointApi,
    private val imageStorage: ImageStorage,
    private val taskChangedListener: TaskChangedListener,
    private val executors: Executors
) : NoteActions {

    companion object {
        private const val TAG = "NoteActionsExecutor"

        /**
         * Whether an action with [rule] may be done now: never when UN_ALLOWED; check-in rules
         * (ALLOWED and the two mandatory check-in rules) only once the waypoint is arrived at or
         * done; the other rules at any time.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun isAllowed(rule: ActionRule, task: Task, waypoint: Waypoint): Boolean = when {
            rule == ActionRule.UN_ALLOWED -> false
            // For example, a check-in rule on a waypoint that is done but not checked in is
            // allowed, while the same rule on a waypoint neither checked in nor done is not.
            rule.isCheckInRule -> waypoint.isCheckedIn || waypoint.isDone
            else -> true
        }
    }

    override fun submitImage(
        actionData: ActionData,
        imageType: ImageType,
        bitmap: Bitmap,
        creator: String,
        imageDeletionUri: String?,
        formFieldName: String?,
        callback: ResultCallback<NoteResult>
    ) {
        // On a missing task or waypoint the callback has already run on the caller's thread, so
        // returning here skips compression, storage and upload.
        val task = findTask(actionData, callback) ?: return
        executors.computation().execute {
            // The same compressed bytes go to the image file store and to the upload, and this
            // work stays off the caller's thread.
            val imageBytes = ImageUtil.getBitmapCompressionBytes(bitmap)
            imageStorage.storeBytesToFileIfNeeded(imageType, imageBytes)

            val note = NoteData(task.generateNoteId(actionData.wayPointId), imageType.noteType, actionData,
                currentUserId(), imageDeletionUri ?: "", creator)
            // addNote runs on the computation thread here, so the task mutation, the database
            // write and the listener call all happen there.
            addNote(task, note)

            noteApi.addImage(actionData, formFieldName, imageBytes, imageType, null, object : ResponseCallback {
                override fun onSuccess(response: JSONObject) {
                    BringgLog.info(TAG, "image uploaded, actionData=$actionData")
                    // The gallery copy is removed only after a successful upload; on error it is
                    // kept and the failure is only logged.
                    imageDeletionUri?.let { deleteImageFromGallery(it) }
                }

                override fun onError(statusCode: Int, responseCode: Int, message: String?) {
                    BringgLog.error(TAG, "image upload failed, status=$statusCode, rc=$responseCode, message=$message, actionData=$actionData")
                }
            })
            // The result is success regardless of the upload's ResponseCallback, which only logs.
            executors.mainThread().execute { callback.onResult(NoteResult()) }
        }
    }

    /**
     * Takes a ready NoteData and sends nothing to the server; the waypoint is found from
     * noteData.waypointId.
     */
    override fun saveNote(noteData: NoteData, taskId: Long, callback: ResultCallback<NoteResult>) {
        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            BringgLog.error(TAG, "can't save note - task not found, taskId=$taskId, note=$noteData")
            callback.onResult(NoteResult(NoteResult.Error.TASK_NOT_FOUND))
            return
        }
        val waypoint = task.getWayPointById(noteData.waypointId)
        if (waypoint == null) {
            BringgLog.error(TAG, "can't save note - waypoint not found, taskId=$taskId, note=$noteData")
            callback.onResult(NoteResult(NoteResult.Error.WAYPOINT_NOT_FOUND))
            return
        }
        // a note already held (same id) is replaced, e.g. by the server's copy
        waypoint.updateNote(noteData)
        db.storeNote(noteData, taskId, noteData.waypointId)
        taskChangedListener.onTaskChanged(task)
        callback.onResult(NoteResult())
    }

    /**
     * Unlike saveNote, failures here are reported without logging; the note is dropped from memory
     * and the database, but no server request is made.
     */
    override fun removeNote(taskId: Long, wayPointId: Long, noteId: Long, callback: ResultCallback<NoteResult>) {
        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            callback.onResult(NoteResult(NoteResult.Error.TASK_NOT_FOUND))
            return
        }
        val waypoint = task.getWayPointById(wayPointId)
        if (waypoint == null) {
            callback.onResult(NoteResult(NoteResult.Error.WAYPOINT_NOT_FOUND))
            return
        }
        waypoint.removeNote(noteId)
        db.removeNote(noteId, taskId, wayPointId)
        taskChangedListener.onTaskChanged(task)
        callback.onResult(NoteResult())
    }

    override fun deleteImageFromGallery(photoPath: String?) {
        // A null or blank path returns without querying, so an empty path never matches any media
        // row.
        if (photoPath.isNullOrBlank()) return
        deleteImagesFromMediaStorage(MediaStore.Images.Media.DATA + " = ?", arrayOf(photoPath))
    }

    override fun deleteImagesFromMediaStorage(selection: String?, selectionArgs: Array<String>?) {
        // The delete runs on the disk executor, and any RuntimeException from the content resolver
        // is logged, never passed to the caller.
        executors.disk().execute {
            try {
                val deleted = context.contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs)
                BringgLog.info(TAG, "deleted $deleted images from media storage, selection=$selection")
            } catch (e: RuntimeException) {
                BringgLog.error(TAG, "failed deleting images from media storage, selection=$selection, error=${e.message}")
            }
        }
    }

    /**
     * Everything except the server call runs on the caller's thread. That call has no callback, so
     * the result is success once the note is stored locally.
     */
    override fun submitNote(actionData: ActionData, noteText: String, authorName: String, callback: ResultCallback<NoteResult>) {
        val task = findTask(actionData, callback) ?: return
        val note = NoteData(task.generateNoteId(actionData.wayPointId), NoteType.TEXT, actionData, currentUserId(),
            noteText, authorName)
        addNote(task, note)
        executors.network().execute { noteApi.addNote(actionData, noteText) }
        callback.onResult(NoteResult())
    }

    override fun markDoneQuestion(actionData: ActionData) {
        // markDone only logs and returns when the task or waypoint is missing, so the database
        // mark and the answers-flow request below still run.
        markDone(actionData)
        db.markQuestionAsDone(actionData)
        executors.network().execute { waypointApi.updateAnswersFlow(actionData) }
    }

    override fun markDoneAction(actionData: ActionData) {
        markDone(actionData)
        // Same as markDoneQuestion, but with no server request.
        db.markActionAsDone(actionData)
    }

    // marks the action done on its waypoint, or on its inventory item when it has one
    private fun markDone(actionData: ActionData) {
        val task = taskProvider.getTaskById(actionData.taskId)
        val waypoint = task?.getWayPointById(actionData.wayPointId)
        if (task == null || waypoint == null) {
            BringgLog.error(TAG, "can't mark action done in memory - task or waypoint not found, actionData=$actionData")
            return
        }
        // A taskInventoryId of 0 or less becomes null, so 0 marks the waypoint itself, while 17
        // marks inventory item 17.
        val inventoryId = actionData.taskInventoryId.takeIf { it > 0 }
        waypoint.markQuestionAsDone(DoneQuestion(actionData.actionId, inventoryId, actionData.wayPointId))
        taskChangedListener.onTaskChanged(task)
    }

    private fun addNote(task: Task, note: NoteData) {
        task.addNote(note.waypointId, note)
        db.storeNote(note, task.id, note.waypointId)
        taskChangedListener.onTaskChanged(task)
    }

    /**
     * Reports the failure through the callback itself; a null return tells callers to stop at once
     * without calling back again.
     */
    private fun findTask(actionData: ActionData, callback: ResultCallback<NoteResult>): Task? {
        val task = taskProvider.getTaskById(actionData.taskId)
        if (task == null) {
            BringgLog.error(TAG, "task not found, actionData=$actionData")
            callback.onResult(NoteResult(NoteResult.Error.TASK_NOT_FOUND))
            return null
        }
        if (task.getWayPointById(actionData.wayPointId) == null) {
            BringgLog.error(TAG, "waypoint not found, actionData=$actionData")
            callback.onResult(NoteResult(NoteResult.Error.WAYPOINT_NOT_FOUND))
            return null
        }
        return task
    }

    /**
     * With no current user, the note is attributed to user id 0.
     */
    private fun currentUserId(): Long = localUserProvider.getCurrentUser()?.id ?: 0
}

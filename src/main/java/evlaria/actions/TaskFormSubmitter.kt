/*
 * Submits a form tied to a task waypoint. submit(actionData) first checks that the task and
 * waypoint exist, that the task is assigned and that the action rule allows it. Any failure is
 * posted to formData's callback on the main thread. If all checks pass, it stores actionData and
 * calls the base submit(). The image, values and done-question overrides then read that stored
 * actionData. Form values are saved locally as a note first, FormValuesCallback uploads them, and
 * the server's note is saved back through onFormUploadResponse.
 */
package evlaria.actions

import android.graphics.Bitmap

import evlaria.SDKExecutors
import evlaria.account.CredentialsProvider
import evlaria.connection.http.api.WaypointApi
import evlaria.connection.http.utils.JsonSerializer
import evlaria.content.ResultCallback
import evlaria.driver.model.result.NoteResult
import evlaria.logging.BringgLog
import evlaria.models.NoteData
import evlaria.models.QuestionResult
import evlaria.models.builder.NoteBuilder
import evlaria.models.configuration.forms.FormField
import evlaria.models.enums.ImageType
import evlaria.models.enums.NoteType
import evlaria.models.tasks.Task
import evlaria.providers.LocalUserProvider
import evlaria.providers.TaskProvider
import evlaria.tasks.NoteActionsExecutor
import evlaria.tasks.TaskChangedListener

import org.json.JSONObject

/**
 * taskChangedListener and waypointApi are internal so that FormValuesCallback can reach them
 * through this submitter.
 */
internal class TaskFormSubmitter(private val credentialsProvider: CredentialsProvider,
                                 private val localUserProvider: LocalUserProvider,
                                 private val taskProvider: TaskProvider,
                                 internal val taskChangedListener: TaskChangedListener,
                                 internal val waypointApi: WaypointApi,
                                 private val noteActionsExecutor: NoteActionsExecutor,
                                 private val formData: FormData,
                                 imageStorage: ImageStorage, private val sdkExecutors: SDKExecutors)
    : FormSubmitter(formData, imageStorage, sdkExecutors) {

    companion object {
        private val TAG = "TaskActionsSubmitter"
    }

    /**
     * Set by submit(actionData). The overrides dereference it with !!, so they must run only after
     * submit(actionData).
     */
    private var actionData: ActionData? = null

    fun submit(actionData: ActionData) {
        this.actionData = actionData

        val task = taskProvider.getTaskById(actionData.taskId)
        if (task == null) {
            BringgLog.error(TAG, "can't submit form - task not found, actionData=$actionData")
            // Errors are posted to the main thread rather than called inline, so the form callback
            // always runs there.
            sdkExecutors.mainThread()
                    .execute { formData.callback.onError(FormSubmitterCallback.Error.TASK_NOT_FOUND) }
            return
        }

        val waypoint = task.getWayPointById(actionData.wayPointId)
        if (waypoint == null) {
            BringgLog.error(TAG, "can't submit form - waypoint not found, actionData=$actionData")
            sdkExecutors.mainThread()
                    .execute { formData.callback.onError(FormSubmitterCallback.Error.WAYPOINT_NOT_FOUND) }
            return
        }

        // An unassigned task is reported as INVALID_TASK_STATE before the rule check, and it uses
        // the same log text as the rule failure below.
        if (!task.isAssigned) {
            BringgLog.error(TAG, "can't submit form - action not allowed for task state=${task.status}, " +
                    "waypointState=${waypoint.state} actionData=$actionData")
            sdkExecutors.mainThread()
                    .execute({ formData.callback.onError(FormSubmitterCallback.Error.INVALID_TASK_STATE) })
            return
        }

        // A rule that rejects the current task and waypoint state is reported as
        // WAYPOINT_NOT_ARRIVED.
        if (!NoteActionsExecutor.isAllowed(actionData.actionItem.rule, task, waypoint)) {
            BringgLog.error(TAG, "can't submit form - action not allowed for task state=${task.status}, " +
                    "waypointState=${waypoint.state} actionData=$actionData")

            sdkExecutors.mainThread()
                    .execute { formData.callback.onError(FormSubmitterCallback.Error.WAYPOINT_NOT_ARRIVED) }

            return
        }
        // A new form UUID is generated only once every check has passed, so a rejected attempt
        // leaves actionData's UUID untouched.
        actionData.generateFormUUID()
        submit()
    }

    override fun submitImage(bitmap: Bitmap, imageType: ImageType, path: String?, formField: FormField,
                             note: String?, callback: ResultCallback<NoteResult>) {
        // A null or empty note leaves any earlier note on actionData unchanged.
        if (note != null && !note.isEmpty()) {
            actionData!!.note = note
        }

        // With no current user, an empty name is sent.
        val currentUserName = localUserProvider.currentUser?.name ?: ""
        noteActionsExecutor.submitImage(actionData!!, imageType, bitmap, currentUserName, path,
                formField.key, callback)
    }

    override fun submitValues(values: Map<String, *>) {
        val actionData = this.actionData!!
        val taskId = actionData.taskId
        // If the task has disappeared since submit(), the values are dropped silently and no
        // callback fires.
        val task = taskProvider.getTaskById(taskId) ?: return

        val uuid = task.generateNoteId(actionData.wayPointId)
        val serializedValues = JsonSerializer.fromMap(values).toString()
        // With no current user, the user id falls back to 0 and the name is null.
        val noteData = NoteData(uuid, NoteType.FORM, actionData, localUserProvider.currentUser?.id ?: 0,
                serializedValues, localUserProvider.currentUser?.name)

        val callback = FormValuesCallback(this@TaskFormSubmitter, task, actionData, serializedValues, values, noteData)

        // This only saves locally. The upload is triggered from FormValuesCallback once the save
        // reports success.
        noteActionsExecutor.saveNote(noteData, taskId, callback)

    }

    override fun submitDoneQuestions(questionResults: ArrayList<QuestionResult>) {
        // The question results are not used here. Only the stored actionData is passed on.
        noteActionsExecutor.markDoneQuestion(actionData!!)
    }

    // Stores the note returned by the server in place of the local one
    internal fun onFormUploadResponse(actionData: ActionData, task: Task, serverResponseNote: NoteData?,
                                      localNoteId: Long) {
        if (serverResponseNote == null) {
            BringgLog.error(TAG, "got null response from note upload, actionData=$actionData")
        } else {
            // The server note is saved under the same task. FormUploadResponseCallback receives
            // the local note id along with it.
            noteActionsExecutor.saveNote(serverResponseNote, actionData.taskId,
                    FormUploadResponseCallback(this, task, localNoteId, actionData, serverResponseNote))
        }
    }

    // Builds the note from the upload response, or null if the response has no valid form
    internal fun generateNoteFromJson(jsonObject: JSONObject): NoteData? {
        // Example: {"form":{"id":42}} passes both checks. {"form":{}} fails the id check, and a
        // reply with no "form" object fails this one.
        val formJO = jsonObject.optJSONObject("form")
        if (formJO == null) {
            BringgLog.error(TAG, "got form upload response with no form field, response=$jsonObject")
            return null
        }
        // optLong returns -1 when id is missing or not a number, so those cases are rejected the
        // same as an explicit -1.
        if (formJO.optLong("id", -1L) == -1L) {
            BringgLog.error(TAG, "got form upload response with no valid form.id field, response=$jsonObject")
            return null
        }
        return NoteBuilder.createNoteData(formJO, credentialsProvider.userId)
    }

    internal fun removeLocalNote(localNoteId: Long, task: Task, waypointId: Long) {
        // The listener is notified only on a successful removal. A failure is just logged.
        noteActionsExecutor.removeNote(task.id, waypointId, localNoteId, object : ResultCallback<NoteResult> {
            override fun onResult(result: NoteResult) {
                if (result.success) {
                    taskChangedListener.onTaskChanged(task)
                } else {
                    BringgLog.error(TAG, "error removing local note, noteId=$localNoteId, waypointId=$waypointId")
                }
            }
        })
    }

}

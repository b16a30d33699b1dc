/*
 * Turns driver note, image and form requests into ActionData and hands them on: notes and images
 * go to NoteActions, and forms go to ActionSubmitter. Every request first passes through
 * createActionData, which checks login and shift state and resolves the task, waypoint and
 * inventory ids. On any failure it reports a NoteResult error through the given callback and
 * returns null, and the public method then logs and stops. The providers and inventory storage are
 * only read here. Each ActionData carries a TaskActionItem built from the caller's action id, the
 * chosen TaskAction and ActionRule.ALLOWED.
 */
package evlaria.driver.implementation

import android.graphics.Bitmap

import evlaria.account.LoginStateProvider
import evlaria.actions.ActionData
import evlaria.actions.ActionSubmitter
import evlaria.actions.FormData
import evlaria.actions.FormSubmitterCallback
import evlaria.content.ResultCallback
import evlaria.content.inventory.InventoryMemoryStorage
import evlaria.driver.actions.DriverActionData
import evlaria.driver.infrastructure.DriverActionSubmitter
import evlaria.driver.model.result.NoteResult
import evlaria.logging.BringgLog
import evlaria.models.QuestionResult
import evlaria.models.configuration.TaskAction
import evlaria.models.configuration.TaskActionItem
import evlaria.models.enums.ActionRule
import evlaria.models.enums.ImageType
import evlaria.providers.LocalUserProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskProvider
import evlaria.tasks.NoteActions

class DriverSdkActionSubmitter(private val loginStateProvider: LoginStateProvider,
                               private val shiftStateProvider: ShiftStateProvider,
                               private val localUserProvider: LocalUserProvider,
                               private val taskProvider: TaskProvider,
                               private val inventoryMemoryStorage: InventoryMemoryStorage,
                               private val noteActions: NoteActions,
                               private val actionsSubmitter: ActionSubmitter) : DriverActionSubmitter {

    override fun submitNote(driverActionData: DriverActionData,
                            noteText: String,
                            callback: ResultCallback<NoteResult>) {

        // If createActionData fails it has already sent the error to callback, so this branch only
        // logs and returns without calling noteActions.
        val actionData = createActionData(driverActionData, TaskAction.TAKE_NOTE, callback) ?: run {
            BringgLog.error("DriverNote", "can't add image to task - action data is invalid, driverActionData=$driverActionData")
            return
        }

        // With no current user the name falls back to an empty string rather than aborting the
        // note.
        val user = localUserProvider.getCurrentUser()?.name ?: ""

        noteActions.submitNote(actionData, noteText, user, callback)
    }

    override fun submitImage(driverActionData: DriverActionData,
                             imageType: ImageType,
                             bitmap: Bitmap,
                             imageDeletionUri: String?,
                             callback: ResultCallback<NoteResult>) {
        // Exhaustive mapping: PHOTO becomes TAKE_PICTURE and SIGNATURE becomes TAKE_SIGNATURE, so
        // a new ImageType value stops this compiling until it is mapped here.
        val action = when (imageType) {
            ImageType.PHOTO -> TaskAction.TAKE_PICTURE
            ImageType.SIGNATURE -> TaskAction.TAKE_SIGNATURE
        }

        val actionData = createActionData(driverActionData, action, callback) ?: run {
            BringgLog.error("DriverNote", "can't add image to task - action data is invalid, driverActionData=$driverActionData")
            return
        }

        val user = localUserProvider.getCurrentUser()?.name ?: ""

        // Same user fallback as submitNote; imageDeletionUri may be null and is forwarded
        // unchanged.
        noteActions.submitImage(actionData, imageType, bitmap, user, imageDeletionUri, null, callback)
    }

    override fun submitForm(driverActionData: DriverActionData, formData: FormData) {
        // This callback is only given to createActionData, not to actionsSubmitter, so it
        // translates just the precondition failures found there into FormSubmitterCallback errors;
        // success results are not forwarded.
        val actionData = createActionData(driverActionData, TaskAction.FORM, object : ResultCallback<NoteResult> {
            override fun onResult(result: NoteResult) {
                if (!result.success) {
                    when (result.error) {
                        null -> {
                        }
                        NoteResult.Error.NOT_LOGGED_IN -> formData.callback.onError(FormSubmitterCallback.Error.NOT_LOGGED_IN)
                        NoteResult.Error.NOT_ONLINE -> formData.callback.onError(FormSubmitterCallback.Error.NOT_ONLINE)
                        NoteResult.Error.TASK_NOT_FOUND -> formData.callback.onError(FormSubmitterCallback.Error.TASK_NOT_FOUND)
                        NoteResult.Error.WAYPOINT_NOT_FOUND -> formData.callback.onError(FormSubmitterCallback.Error.WAYPOINT_NOT_FOUND)
                        NoteResult.Error.INVENTORY_NOT_FOUND -> formData.callback.onError(FormSubmitterCallback.Error.INVENTORY_NOT_FOUND)
                        // The task-arrival error is reported to form callers under the
                        // waypoint-level name WAYPOINT_NOT_ARRIVED.
                        NoteResult.Error.TASK_NOT_ARRIVED -> formData.callback.onError(FormSubmitterCallback.Error.WAYPOINT_NOT_ARRIVED)
                        NoteResult.Error.INVALID_TASK_STATE -> formData.callback.onError(FormSubmitterCallback.Error.INVALID_TASK_STATE)
                    }
                }
            }
        }) ?: run {
            BringgLog.error("DriverNote", "can't add image to task - action data is invalid, driverActionData=$driverActionData")
            return
        }

        // Reached only when all checks passed; results from here on depend on actionsSubmitter,
        // not on the mapping above.
        actionsSubmitter.submitForm(formData, actionData)
    }

    /**
     * Checks run in a fixed order (login, then shift, then id resolution) and the first failure
     * wins, so a logged-out driver gets NOT_LOGGED_IN even if the task is missing. Returns null
     * exactly when it has already called callback with an error; on success callback is not
     * called.
     */
    private fun createActionData(driverActionData: DriverActionData, taskAction: TaskAction, callback: ResultCallback<NoteResult>): ActionData? {
        if (!loginStateProvider.isLoggedIn) {
            callback.onResult(NoteResult(NoteResult.Error.NOT_LOGGED_IN))
            return null
        }

        if (!shiftStateProvider.isOnShift) {
            callback.onResult(NoteResult(NoteResult.Error.NOT_ONLINE))
            return null
        }

        // A positive inventory id takes priority: the task and waypoint ids in driverActionData
        // are ignored and are taken from the stored inventory item instead.
        if (driverActionData.inventoryItemId > 0) {
            val inventoryItem = inventoryMemoryStorage.getInventoryById(driverActionData.inventoryItemId) ?: run {
                BringgLog.error("DriverNote", "can't create action data, inventory item not found locally, driverActionData=$driverActionData")
                callback.onResult(NoteResult(NoteResult.Error.INVENTORY_NOT_FOUND))
                return null
            }

            return ActionData(
                    inventoryItem.taskId,
                    inventoryItem.wayPointId,
                    inventoryItem.id,
                    TaskActionItem(driverActionData.actionId, taskAction, ActionRule.ALLOWED),
                    null, null, ArrayList<QuestionResult>(0), driverActionData.shareWithCustomer, null)
        }

        // no waypoint given: use the task's first waypoint that is not done yet
        if (driverActionData.wayPointId <= 0) {
            // Example: a task with waypoints [done A, pending B, pending C] yields B; if every
            // waypoint is done, WAYPOINT_NOT_FOUND is reported. The inventory id is sent as 0L.
            val task = taskProvider.getTaskById(driverActionData.taskId) ?: run {
                BringgLog.error("DriverNote", "can't create action data, task not found locally, driverActionData=$driverActionData")
                callback.onResult(NoteResult(NoteResult.Error.TASK_NOT_FOUND))
                return null
            }

            val wayPoint = task.wayPoints.firstOrNull { !it.isDone } ?: run {
                BringgLog.error("DriverNote", "can't create action data, waypoint not found locally, driverActionData=$driverActionData")
                callback.onResult(NoteResult(NoteResult.Error.WAYPOINT_NOT_FOUND))
                return null
            }

            return ActionData(
                    driverActionData.taskId,
                    wayPoint.id,
                    0L,
                    TaskActionItem(driverActionData.actionId, taskAction, ActionRule.ALLOWED),
                    null, null, ArrayList<QuestionResult>(0), driverActionData.shareWithCustomer, null)
        }

        // The waypoint id is positive and the inventory id is zero or below; both are passed
        // through without any local lookup, so their existence is not checked here.
        return ActionData(
                driverActionData.taskId,
                driverActionData.wayPointId,
                driverActionData.inventoryItemId,
                TaskActionItem(driverActionData.actionId, taskAction, ActionRule.ALLOWED),
                null, null, ArrayList<QuestionResult>(0), driverActionData.shareWithCustomer, null)
    }
}

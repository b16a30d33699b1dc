/*
 * Takes the result of saving a form note on the device. If the save worked, it reports the task
 * change and uploads the same values to the server. It then passes the server's reply back to the
 * submitter, along with the local note id. Failures at either stage are only logged, and
 * formData's callback is not notified.
 */
package evlaria.actions

import evlaria.connection.http.callbacks.ResponseCallback
import evlaria.content.ResultCallback
import evlaria.driver.model.result.NoteResult
import evlaria.logging.BringgLog
import evlaria.models.NoteData
import evlaria.models.tasks.Task

import org.json.JSONObject

/**
 * TaskFormSubmitter.submitValues creates one of these for each submission. serializedValues is the
 * JSON text of values and is used here only for logging. The raw map is what gets uploaded.
 */
internal class FormValuesCallback(private val submitter: TaskFormSubmitter,
                                  private val task: Task,
                                  private val actionData: ActionData,
                                  private val serializedValues: String,
                                  private val values: Map<String, *>,
                                  private val noteData: NoteData)
    : ResultCallback<NoteResult> {

    companion object {
        private val TAG = "TaskActionsSubmitter"
    }

    override fun onResult(result: NoteResult) {
        // The upload starts only after a successful local save, so a form that failed to save is
        // never sent.
        if (result.success) {
            submitter.taskChangedListener.onTaskChanged(task)

            BringgLog.info(TAG, "uploading form values, actionData=$actionData, values=$serializedValues")
            submitter.waypointApi.submitForm(actionData, values, 0, object : ResponseCallback {
                override fun onSuccess(jsonObject: JSONObject) {
                    // generateNoteFromJson returns null for a reply with no valid form, and
                    // onFormUploadResponse then just logs it.
                    submitter.onFormUploadResponse(actionData, task, submitter.generateNoteFromJson(jsonObject),
                            this@FormValuesCallback.noteData.id)
                }

                override fun onError(statusCode: Int, responseCode: Int, message: String) {
                    BringgLog.error(TAG, "error uploading form values, statusCode=$statusCode, responseCode=$responseCode. message=$message")
                }
            })
        } else {
            // No retry is attempted and no upload happens for this submission.
            BringgLog.error(TAG, "error saving form values locally, result=$result")
        }
    }
}

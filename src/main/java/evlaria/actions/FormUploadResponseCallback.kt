package evlaria.actions

import evlaria.content.ResultCallback
import evlaria.driver.model.result.NoteResult
import evlaria.logging.BringgLog
import evlaria.models.NoteData
import evlaria.models.tasks.Task

/**
 * Result of saving the note that the server returned for an uploaded form: once it is saved, the
 * local note it replaces is removed.
 */
internal class FormUploadResponseCallback(
    private val submitter: TaskFormSubmitter,
    private val task: Task,
    private val localNoteId: Long,
    private val actionData: ActionData,
    private val serverResponseNote: NoteData
) : ResultCallback<NoteResult> {

    override fun onResult(result: NoteResult) {
        if (result.success) {
            submitter.removeLocalNote(localNoteId, task, actionData.wayPointId)
        } else {
            // The local note stays in place.
            BringgLog.error(TAG, "error saving form note from server, note=$serverResponseNote, result=$result")
        }
    }

    private companion object {
        const val TAG = "FormUploadResponse"
    }
}

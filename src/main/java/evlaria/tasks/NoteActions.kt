package evlaria.tasks

import android.graphics.Bitmap
import evlaria.actions.ActionData
import evlaria.content.ResultCallback
import evlaria.driver.model.result.NoteResult
import evlaria.models.NoteData
import evlaria.models.enums.ImageType

/**
 * Note operations report their outcome as a NoteResult through a ResultCallback instead of a
 * return value. The delete and mark-done methods take no callback, so callers get no completion or
 * failure signal from them.
 */
interface NoteActions {
    /**
     * Submits the bitmap as an image of the given type for the action. Both imageDeletionUri and
     * formFieldName may be null; the outcome arrives through the callback.
     */
    fun submitImage(
        actionData: ActionData,
        imageType: ImageType,
        bitmap: Bitmap,
        creator: String,
        imageDeletionUri: String?,
        formFieldName: String?,
        callback: ResultCallback<NoteResult>
    )

    /**
     * Save a Note to a Task.
     *
     * @param noteData The Note data to save.
     * @param taskId The ID of the Task to save the note to.
     * @param callback The callback for the result.
     */
    fun saveNote(noteData: NoteData, taskId: Long, callback: ResultCallback<NoteResult>)

    /**
     * Removes an attached note.
     *
     * @param taskId The ID of the task to remove the note from.
     * @param wayPointId The ID of the waypoint to remove the note from.
     * @param noteId The ID of the note to remove from the task.
     * @param callback The callback for the result.
     */
    fun removeNote(taskId: Long, wayPointId: Long, noteId: Long, callback: ResultCallback<NoteResult>)

    /**
     * Deletes the image at the given path from the gallery.
     *
     * @param photoPath The path of the image to delete.
     */
    fun deleteImageFromGallery(photoPath: String?)

    /**
     * Deletes images from media storage on the device identified by the selection argument.
     *
     * The `selection` argument is a SQL WHERE clause, and the arguments can be passed with `selectionArgs`.
     *
     * @param selection     The `WHERE` clause to select images to delete.
     * @param selectionArgs The arguments to the `WHERE` clause.
     */
    fun deleteImagesFromMediaStorage(selection: String?, selectionArgs: Array<String>?)

    /**
     * Submit a note for the given action.
     *
     * @param actionData The action the note is for.
     * @param noteText   The text of the note.
     * @param authorName The name of the note author.
     * @param callback   Callback.
     */
    fun submitNote(actionData: ActionData, noteText: String, authorName: String, callback: ResultCallback<NoteResult>)
    /**
     * Takes no callback, so callers cannot observe whether this succeeded.
     */
    fun markDoneQuestion(actionData: ActionData)
    /**
     * Like markDoneQuestion, this takes no callback and reports nothing back.
     */
    fun markDoneAction(actionData: ActionData)
}

/*
 * Declares the note calls: fetching one note as raw JSON by task and note id, adding text for an
 * action, and uploading an image.
 */
package evlaria.connection.http.api

import evlaria.actions.ActionData
import evlaria.connection.http.callbacks.ProgressListener
import evlaria.connection.http.callbacks.ResponseCallback
import evlaria.models.enums.ImageType
import org.json.JSONObject

interface NoteApi {
    fun getNote(taskId: Long, noteId: Long): JSONObject?
    fun addNote(actionData: ActionData, note: String)
    /**
     * The field name, progress listener and callback may all be null.
     */
    fun addImage(
        actionData: ActionData,
        fieldName: String?,
        imageBytes: ByteArray,
        imageType: ImageType,
        listener: ProgressListener?,
        callback: ResponseCallback?
    )
}

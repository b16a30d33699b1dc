package evlaria.models.builder

import evlaria.models.NoteData
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds [NoteData] from the server's note JSON.
 */
object NoteBuilder {

    /**
     * One note per object entry of [notesJson]; other entries are skipped.
     */
    @JvmStatic
    fun generateNotes(notesJson: JSONArray, userId: Long): List<NoteData> =
        (0 until notesJson.length()).mapNotNull { i -> notesJson.optJSONObject(i)?.let { createNoteData(it, userId) } }

    @JvmStatic
    fun createNoteData(noteJson: JSONObject, userId: Long): NoteData = NoteData(noteJson, userId)
}

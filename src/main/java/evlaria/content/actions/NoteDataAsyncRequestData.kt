/*
 * Note request carrying the full note, whose id becomes the note id.
 */
package evlaria.content.actions

import evlaria.models.NoteData

class NoteDataAsyncRequestData(val note: NoteData, taskId: Long, wayPointId: Long): NoteActionAsyncRequest(taskId, wayPointId, note.id)

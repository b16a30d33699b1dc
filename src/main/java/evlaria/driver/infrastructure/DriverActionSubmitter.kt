/*
 * Declares how driver actions are submitted: a note or an image reports back through a
 * ResultCallback of NoteResult, while submitForm takes no callback and so returns no result to the
 * caller.
 */
package evlaria.driver.infrastructure

import android.graphics.Bitmap
import evlaria.actions.FormData
import evlaria.content.ResultCallback
import evlaria.driver.actions.DriverActionData
import evlaria.driver.model.result.NoteResult
import evlaria.models.enums.ImageType

interface DriverActionSubmitter {
    fun submitNote(driverActionData: DriverActionData, noteText: String,
                   callback: ResultCallback<NoteResult>)

    fun submitImage(driverActionData: DriverActionData,
                    imageType: ImageType,
                    bitmap: Bitmap,
                    imageDeletionUri: String?,
                    callback: ResultCallback<NoteResult>)

    fun submitForm(driverActionData: DriverActionData,
                   formData: FormData)
}

/*
 * Contract for submitting a task action's results: form values keyed by string, an image tied to a
 * form field, and marking a question as done. Only the image submission reports back, through a
 * NoteResult callback.
 */
package evlaria.contents

import android.graphics.Bitmap

import evlaria.actions.ActionData
import evlaria.content.ResultCallback
import evlaria.driver.model.result.NoteResult
import evlaria.models.configuration.forms.FormField
import evlaria.models.enums.ImageType

interface TaskActionsSubmitter {
    fun submitFormValues(actionData: ActionData, values: Map<String, Any>)

    fun submitImage(actionData: ActionData,
                           imageType: ImageType,
                           bitmap: Bitmap,
                           photoPath: String?,
                           formField: FormField,
                           callback: ResultCallback<NoteResult>)

    fun markQuestionAsDone(actionData: ActionData)
}

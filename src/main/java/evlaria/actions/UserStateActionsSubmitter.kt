package evlaria.actions

import android.graphics.Bitmap
import evlaria.models.QuestionResult
import evlaria.models.configuration.forms.FormField
import evlaria.models.enums.DriverActionRule
import evlaria.models.enums.ImageType

/**
 * Sends the parts of a form that answers a driver action of a shift rule ([DriverActionRule]), not
 * of a task: every part of one form carries the same [formUuid].
 */
internal interface UserStateActionsSubmitter {

    fun submitImage(actionId: Long, formUuid: String, imageType: ImageType, bitmap: Bitmap, text: String?,
                    formField: FormField, rule: DriverActionRule)

    fun submitFormValues(values: Map<String, *>, formUuid: String, actionId: Long, rule: DriverActionRule)

    fun submitQuestionResults(questionResults: List<QuestionResult>, rule: DriverActionRule)
}

package evlaria.actions

import android.graphics.Bitmap
import evlaria.models.QuestionResult
import evlaria.models.configuration.forms.FormField

/**
 * A form as the driver filled it: per field the typed value, the chosen images or the signature,
 * plus the answered questions. Progress, missing values and errors are reported to [callback].
 */
class FormData(
    val form: Form,
    val values: Map<FormField, String>,
    val images: Map<FormField, Collection<ImageContentResolver>>,
    val signatures: Map<FormField, Signature>,
    val questionResults: ArrayList<QuestionResult>,
    val callback: FormSubmitterCallback
) {

    /** The fields the driver gave something for: a value, images or a signature. */
    val submittedFields: Set<FormField>
        get() = values.keys + images.keys + signatures.keys

    /** The fields of a form; [dataFields] leaves out those that report no data (labels, logos). */
    class Form(val fields: List<FormField>) {
        val dataFields: List<FormField>
            get() = fields.filter { it.control.shouldBeIncludedInDataReport() }
    }

    /** A drawn signature (null when none was drawn) and its optional note. */
    class Signature(val bitmap: Bitmap?, val note: String?)
}

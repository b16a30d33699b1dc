/*
 * Stateless checks used during form submission: a value counts as missing only when its field is
 * mandatory, and the regex applies only to non-empty input.
 */
package evlaria.actions

import android.graphics.Bitmap
import evlaria.models.configuration.forms.FormField

object FormValidator {

    fun isMissingInput(formField: FormField, input: CharSequence): Boolean =
            formField.isMandatory && input.isBlank()

    /**
     * Empty input passes here even with a regex set; isMissingInput is what rejects empty
     * mandatory values.
     */
    fun isValidInput(formField: FormField, input: CharSequence): Boolean =
            if (formField.hasRegex() && input.isNotEmpty()) {
                formField.regex!!.matches(input)
            } else {
                true
            }

    /**
     * A bitmap with zero byteCount counts as missing, the same as null.
     */
    fun isMissingSignature(formField: FormField, signature: Bitmap?): Boolean =
            formField.isMandatory && (signature == null || signature.byteCount == 0)

    fun isMissingPhoto(formField: FormField, photoIds: Collection<Int>): Boolean =
            formField.isMandatory && photoIds.isEmpty()

    fun isMissingImage(formField: FormField, imageProviders: Collection<ImageContentResolver>): Boolean =
            formField.isMandatory && imageProviders.isEmpty()
}

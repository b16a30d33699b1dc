/*
 * Checks FormValidator's static checks against form fields built straight from JSON config
 * objects, each paired with a position index, so every result depends only on the field's config
 * keys and the input text or photo list.
 */
package evlaria.actions

import evlaria.models.configuration.forms.FormField
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormValidatorTest {

    @Test
    fun mandatoryFieldsNeedTextAndRegexFieldsMustMatchWhole() {
        val mandatory = FormField(JSONObject("""{"key":"name","mandatory":true}"""), 0)
        val optional = FormField(JSONObject("""{"key":"note"}"""), 1)
        val zip = FormField(JSONObject("""{"key":"zip","regex":"[0-9]{5}"}"""), 2)

        // blank text is missing only where the field is mandatory
        assertTrue(FormValidator.isMissingInput(mandatory, "  "))
        assertFalse(FormValidator.isMissingInput(mandatory, "Ann"))
        assertFalse(FormValidator.isMissingInput(optional, ""))
        // Photos follow the same mandatory rule, with an empty list counting as missing.
        assertTrue(FormValidator.isMissingPhoto(mandatory, emptyList()))
        assertFalse(FormValidator.isMissingPhoto(optional, emptyList()))

        // the regex must match the whole input; empty input skips it
        assertTrue(FormValidator.isValidInput(zip, "12345"))
        // Six digits fail although [0-9]{5} finds a match inside them, which shows the match must
        // cover the whole string.
        assertFalse(FormValidator.isValidInput(zip, "123456"))
        assertFalse(FormValidator.isValidInput(zip, "1234a"))
        assertTrue(FormValidator.isValidInput(zip, ""))
        assertTrue(FormValidator.isValidInput(optional, "anything"))
    }
}

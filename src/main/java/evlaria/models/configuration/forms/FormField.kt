/*
 * Parses one form field definition from JSON and falls back to defaults for missing keys. The key
 * falls back to the field's order, the label to the key, and type and control are looked up by id
 * -1 when absent. Properties are read once at construction. List values and the optional
 * validation pattern are filled in the init block, which runs after the property initializers
 * above it.
 */
package evlaria.models.configuration.forms

import evlaria.logging.BringgLog
import evlaria.util.annotations.Mockable
import java.util.regex.PatternSyntaxException
import org.json.JSONObject

@Mockable
data class FormField(val jsonObject: JSONObject, val order: Int) {
    var key: String = jsonObject.optString("key", order.toString())
    val label: String = jsonObject.optString("label", key)
    val type: FormFieldType = FormFieldType.getById(jsonObject.optInt("type", -1))
    val control: FormFieldControl = FormFieldControl.getById(jsonObject.optInt("control", -1))
    val isMandatory: Boolean = jsonObject.optBoolean("mandatory", false)
    val defaultValue: Any? = run {
        val defaultValueJsonObject = jsonObject.opt("default_value")
        // Absent values, JSONObject.NULL and any value whose text equals the NULL text all become
        // a null default.
        if (defaultValueJsonObject == null || JSONObject.NULL == defaultValueJsonObject || JSONObject.NULL.toString() == defaultValueJsonObject || JSONObject.NULL.toString() == defaultValueJsonObject.toString()) null else defaultValueJsonObject
    }

    private val mutableListValues = mutableListOf<String>()
    /**
     * Exposes the same list object that init fills, typed as a read-only List.
     */
    val listValues: List<String> = mutableListValues

    val disclaimer: String = jsonObject.optString("disclaimer")

    val labelTitle: String = jsonObject.optString("label_title")

    var regex: Regex? = null
        get() = field
        private set

    val regexErrorMessage: String = jsonObject.optString("regex_error_message")

    val disabled: Boolean = jsonObject.optBoolean("disabled")

    init {
        jsonObject.optJSONArray("list_values")?.let { listValues ->
            for (i in 0 until listValues.length()) {
                // Each list entry is stored as its text.
                mutableListValues.add(listValues.optString(i))
            }
        }

        val regex = jsonObject.optString("regex")
        if (regex.isNotEmpty()) {
            // A syntax error only logs and leaves regex null, so hasRegex returns false.
            try {
                this.regex = regex.toRegex()
            } catch (e: PatternSyntaxException) {
                BringgLog.error("FormField", "error in regex syntax: $regex")
            }
        }
    }

    fun hasRegex(): Boolean = regex != null
}

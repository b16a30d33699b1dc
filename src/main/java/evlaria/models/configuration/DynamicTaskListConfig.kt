/*
 * Builds the set of field names the task list shows from a JSON array, keeping only names found in
 * VALID_FIELDS. A null or empty array, or one with no valid names, falls back to the four default
 * fields. isValidField is open, so a subclass can change which names are kept.
 */
package evlaria.models.configuration

import org.json.JSONArray

/**
 * Configuration parameters used in Dynamic Task List to determine which fields should be displayed to the driver
 *
 */
open class DynamicTaskListConfig {
    val fields = HashSet<String>()

    constructor(jsonArray: JSONArray?) {
        if (jsonArray == null || jsonArray.length() == 0) {
            addDefaultFields()
        } else {
            val fieldsJsonArrayLength = jsonArray.length()
            // For example, ["eta", "foo"] keeps only eta, while ["foo"] leaves the set empty and
            // triggers the defaults.
            for (i in 0 until fieldsJsonArrayLength) {
                val fieldString = jsonArray.optString(i)
                if (isValidField(fieldString)) {
                    // Because fields is a HashSet, repeated names are stored once and the array's
                    // order is not kept.
                    fields.add(fieldString)
                }
            }
            if (fields.isEmpty()) {
                addDefaultFields()
            }
        }
    }

    open fun isValidField(field: String): Boolean {
        return VALID_FIELDS.contains(field)
    }

    /**
     * Adds to the existing set rather than replacing its contents.
     */
    fun addDefaultFields() {
        fields.add(FIELD_ADDRESS)
        fields.add(FIELD_TASK_TITLE)
        fields.add(FIELD_EXTERNAL_ID)
        fields.add(FIELD_TASK_TYPE_LABELS)
    }

    companion object {
        const val FIELD_EXTERNAL_ID: String = "external_id"
        const val FIELD_ADDRESS: String = "address"
        const val FIELD_ADDRESS_SECOND_LINE: String = "address_second_line"
        const val FIELD_TASK_TITLE: String = "task_title"
        const val FIELD_CUSTOMER_NAME: String = "customer_name"
        const val FIELD_TASK_TYPE_LABELS: String = "task_type_labels"
        const val FIELD_CUSTOMER_ADDRESS_TYPE: String = "address_type"
        const val FIELD_CUSTOMER_LOCATION_NAME = "location_name"
        const val FIELD_ETA = "eta"

        val VALID_FIELDS = setOf(FIELD_EXTERNAL_ID, FIELD_ADDRESS, FIELD_ADDRESS_SECOND_LINE, FIELD_TASK_TITLE, FIELD_CUSTOMER_NAME, FIELD_TASK_TYPE_LABELS, FIELD_CUSTOMER_ADDRESS_TYPE, FIELD_CUSTOMER_LOCATION_NAME, FIELD_ETA)
    }
}

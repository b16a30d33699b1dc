package evlaria.models.configuration

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Configuration parameters used in Dynamic Accept Order to determine
 * which fields should be displayed to the driver.
 * @param fields which fields should be displayed
 * @param genericFields list of generic field descriptors.
 */
@Parcelize
class DynamicAcceptConfig(
    val fields: MutableList<String> = ArrayList(),
    val genericFields: List<DynamicAcceptGenericField> = emptyList(),
) : Parcelable {

    companion object {
        const val FIELD_TITLE = "title"
        const val FIELD_DUE = "due"
        const val FIELD_ADDRESS = "address"
        const val FIELD_CUSTOMER = "customer"
        const val FIELD_ORDER_DESCRIPTION = "order_description"
        const val FIELD_ASAP = "asap"
        const val FIELD_NOTES = "notes"
        const val FIELD_PRICING = "pricing"
        const val FIELD_INVENTORY = "inventory"
    }

    /**
     * The given list itself is filled, not a copy. After construction, fields is never empty, and
     * a non-empty list is kept as given.
     */
    init {
        if (fields.isEmpty()) {
            addDefaultFields()
        }
    }

    /**
     * Each call appends again, so calling it on a filled list adds duplicates.
     */
    fun addDefaultFields() {
        fields.add(FIELD_TITLE)
        fields.add(FIELD_ORDER_DESCRIPTION)
        fields.add(FIELD_ASAP)
        fields.add(FIELD_DUE)
        fields.add(FIELD_ADDRESS)
    }

}

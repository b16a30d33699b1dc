/*
 * Models one configurable driver action, built either from a JSON object or from a Parcel, and
 * written back to a Parcel. The Parcel constructor reads fields in exactly the order writeToParcel
 * writes them: id, title, rule id, mandatory byte, top-level byte, task action value, then data as
 * JSON text. Items are compared and hashed over all seven fields, and findDriverActionById picks
 * one out of a set by id.
 */
package evlaria.models.configuration

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.NonNull
import evlaria.models.enums.DriverActionRule
import evlaria.util.annotations.Mockable
import org.json.JSONObject

@Mockable
open class DriverActionItem(
        val id: Long,
        val title: String,
        val rule: DriverActionRule,
        val isMandatory: Boolean,
        val isTopLevel: Boolean,
        var taskAction: TaskAction,
        var data: JSONObject?
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<DriverActionItem> {
        const val PARAM_NAME_ID = "id"
        const val PARAM_NAME_TITLE = "title"
        const val PARAM_NAME_VALUE = "value"
        const val PARAM_NAME_RULE = "rule"
        const val PARAM_NAME_DATA = "data"
        const val PARAM_NAME_IS_TOP_LEVEL = "is_top_level"
        const val PARAM_NAME_IS_MANDATORY = "is_mandatory"

        const val DEFAULT_IS_TOP_LEVEL: Boolean = true
        const val DEFAULT_IS_MANDATORY: Boolean = false

        @JvmStatic
        fun findDriverActionById(actionItems: Set<DriverActionItem>, id: Long): DriverActionItem? {
            for (actionItem in actionItems) {
                if (id != 0L && actionItem.id == id) {
                    return actionItem
                }
            }
            return null
        }

        override fun createFromParcel(parcel: Parcel): DriverActionItem {
            return DriverActionItem(parcel)
        }

        override fun newArray(size: Int): Array<DriverActionItem?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Missing keys fall back to defaults: id 0, empty title, rule id -1, not mandatory, top level,
     * an empty string as the task action name, and null data.
     */
    constructor(@NonNull json: JSONObject) : this(
            id = json.optLong(PARAM_NAME_ID),
            title = json.optString(PARAM_NAME_TITLE, ""),
            rule = DriverActionRule.getById(json.optInt(PARAM_NAME_RULE, -1)),
            isMandatory = json.optBoolean(PARAM_NAME_IS_MANDATORY, DEFAULT_IS_MANDATORY),
            isTopLevel = json.optBoolean(PARAM_NAME_IS_TOP_LEVEL, DEFAULT_IS_TOP_LEVEL),
            taskAction = TaskAction.getByName(json.optString(PARAM_NAME_VALUE)),
            data = json.optJSONObject(PARAM_NAME_DATA)
    )

    /**
     * A null title becomes the text "null". Because writeToParcel always writes some data text, an
     * item whose data was null comes back with an empty JSONObject.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString() ?: "null",
            DriverActionRule.getById(parcel.readInt()),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            TaskAction.getByName(parcel.readString()),
            JSONObject(parcel.readString())
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(title)
        parcel.writeInt(rule.id)
        parcel.writeByte(if (isMandatory) 1.toByte() else 0)
        parcel.writeByte(if (isTopLevel) 1.toByte() else 0)
        parcel.writeString(taskAction.value)
        // A missing data object is replaced with an empty one before writing
        var written = data
        if (written == null) {
            // The empty object is used only for writing; the instance keeps its null data.
            written = JSONObject()
        }
        parcel.writeString(written.toString())
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * @return json string for DriverActionItem state object
     */
    fun toJsonString(): String {
        // Values are filled in by position, each following its key, so id 5 with title Pickup
        // starts as {id:5,title:Pickup,. The rule is inserted through its string form, and
        // isMandatory is not included.
        val format = "{%s:%d,%s:%s,%s:%s,%s:%s,%s:%s,%s:%b}"
        return String.format(format,
                PARAM_NAME_ID, id,
                PARAM_NAME_TITLE, title,
                PARAM_NAME_DATA, data?.toString(),
                PARAM_NAME_RULE, rule,
                PARAM_NAME_VALUE, taskAction.value,
                PARAM_NAME_IS_TOP_LEVEL, isTopLevel)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DriverActionItem

        if (id != other.id) return false
        if (title != other.title) return false
        // rule and taskAction are compared by reference, so two items match only when their
        // lookups returned the same instances.
        if (rule !== other.rule) return false
        if (isMandatory != other.isMandatory) return false
        if (isTopLevel != other.isTopLevel) return false
        if (taskAction !== other.taskAction) return false
        if (data != other.data) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the same seven fields that equals checks, each step multiplying by 31, so equal
        // items produce equal hashes.
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + rule.hashCode()
        result = 31 * result + isMandatory.hashCode()
        result = 31 * result + isTopLevel.hashCode()
        result = 31 * result + taskAction.hashCode()
        result = 31 * result + (if (data == null) 0 else data.hashCode())
        return result
    }

}

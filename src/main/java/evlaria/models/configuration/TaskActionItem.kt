package evlaria.models.configuration

import android.os.Parcel
import android.os.Parcelable
import evlaria.models.enums.ActionRule
import org.json.JSONArray
import org.json.JSONObject

/**
 * One configured driver action (form, note, picture, scan...) with the rule that says when it is
 * mandatory. Built from the server's action JSON (the keys below); [toJson] writes the same keys
 * back, so a stored task reads its actions again with the JSON constructor.
 *
 * Two items are equal when they have the same class, id and action: the rule and the other fields
 * take no part, so the same action found on another configuration level matches it.
 */
open class TaskActionItem(
        val id: Long,
        val title: String,
        /** 1 any waypoint, 2 first, 3 last, 4 customer, 5 warehouse. */
        val wayPointType: Int,
        val rule: ActionRule,
        val taskAction: TaskAction,
        val preActionScriptId: Long,
        val postActionScriptId: Long,
        val realtime: Boolean,
        val isTopLevel: Boolean,
        val promptDriverAfterCheckIn: Boolean,
        /** Null means the action applies to every task type. */
        val taskTypeId: Int?,
        val ownerType: Int,
        /** Script whose result gives the rule when [rule] is USE_RULE_FACTORY. */
        val ruleFactory: String?,
        val data: JSONObject?
) : Parcelable {

    /** An action on any waypoint, with default fields and the given rule. */
    constructor(id: Long, taskAction: TaskAction, rule: ActionRule) : this(
            id, "", WAY_POINT_TYPE_ANY, rule, taskAction, ScriptConfig.INVALID_SCRIPT_ID,
            ScriptConfig.INVALID_SCRIPT_ID, false, true, false, null, 0, null, null)

    /** A mandatory (before checkout) action, as listed by name in a cancel reason. */
    constructor(id: Long, taskAction: TaskAction) : this(id, taskAction, ActionRule.MANDATORY_BEFORE_CHECKOUT)

    /** A copy of [item] with another rule, e.g. the one the rule factory evaluated. */
    constructor(item: TaskActionItem, rule: ActionRule) : this(
            item.id, item.title, item.wayPointType, rule, item.taskAction, item.preActionScriptId,
            item.postActionScriptId, item.realtime, item.isTopLevel, item.promptDriverAfterCheckIn,
            item.taskTypeId, item.ownerType, item.ruleFactory, item.data)

    /** Missing keys give: any waypoint, ALLOWED, top level, no script, no task type. */
    constructor(json: JSONObject) : this(
            json.optLong(PARAM_NAME_ID),
            json.optString(PARAM_NAME_TITLE, ""),
            json.optInt(PARAM_NAME_WAY_POINT_TYPE, WAY_POINT_TYPE_ANY),
            ActionRule.getById(json.optInt(PARAM_NAME_RULE, ActionRule.ALLOWED.id)),
            TaskAction.getByName(json.optString(PARAM_NAME_VALUE)),
            json.optLong(PARAM_NAME_PRE_ACTION_SCRIPT_ID, ScriptConfig.INVALID_SCRIPT_ID),
            json.optLong(PARAM_NAME_POST_ACTION_SCRIPT_ID, ScriptConfig.INVALID_SCRIPT_ID),
            json.optBoolean(PARAM_NAME_REALTIME, false),
            json.optBoolean(PARAM_NAME_IS_TOP_LEVEL, true),
            json.optBoolean(PARAM_NAME_PROMPT_AFTER_CHECK_IN, false),
            if (json.isNull(PARAM_NAME_TASK_TYPE_ID)) null else json.optInt(PARAM_NAME_TASK_TYPE_ID),
            json.optInt(PARAM_NAME_OWNER_TYPE, 0),
            if (json.isNull(PARAM_NAME_RULE_FACTORY)) null else json.optString(PARAM_NAME_RULE_FACTORY),
            json.optJSONObject(PARAM_NAME_DATA)
    )

    /** Reads in the order [writeToParcel] writes. */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString() ?: "",
            parcel.readInt(),
            ActionRule.getById(parcel.readInt()),
            TaskAction.getByName(parcel.readString()),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readValue(Int::class.java.classLoader) as Int?,
            parcel.readInt(),
            parcel.readString(),
            parcel.readString()?.let { JSONObject(it) }
    )

    /** Its rule is decided at run time by the rule factory script. */
    val isDynamic: Boolean
        get() = rule == ActionRule.USE_RULE_FACTORY

    fun toJson(): JSONObject = JSONObject().apply {
        put(PARAM_NAME_ID, id)
        put(PARAM_NAME_TITLE, title)
        put(PARAM_NAME_WAY_POINT_TYPE, wayPointType)
        put(PARAM_NAME_RULE, rule.id)
        put(PARAM_NAME_VALUE, taskAction.value)
        put(PARAM_NAME_PRE_ACTION_SCRIPT_ID, preActionScriptId)
        put(PARAM_NAME_POST_ACTION_SCRIPT_ID, postActionScriptId)
        put(PARAM_NAME_REALTIME, realtime)
        put(PARAM_NAME_IS_TOP_LEVEL, isTopLevel)
        put(PARAM_NAME_PROMPT_AFTER_CHECK_IN, promptDriverAfterCheckIn)
        put(PARAM_NAME_TASK_TYPE_ID, taskTypeId ?: JSONObject.NULL)
        put(PARAM_NAME_OWNER_TYPE, ownerType)
        put(PARAM_NAME_RULE_FACTORY, ruleFactory ?: JSONObject.NULL)
        put(PARAM_NAME_DATA, data ?: JSONObject.NULL)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(title)
        parcel.writeInt(wayPointType)
        parcel.writeInt(rule.id)
        parcel.writeString(taskAction.value)
        parcel.writeLong(preActionScriptId)
        parcel.writeLong(postActionScriptId)
        parcel.writeByte(if (realtime) 1 else 0)
        parcel.writeByte(if (isTopLevel) 1 else 0)
        parcel.writeByte(if (promptDriverAfterCheckIn) 1 else 0)
        parcel.writeValue(taskTypeId)
        parcel.writeInt(ownerType)
        parcel.writeString(ruleFactory)
        parcel.writeString(data?.toString())
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as TaskActionItem
        return id == other.id && taskAction == other.taskAction
    }

    override fun hashCode(): Int = 31 * id.hashCode() + taskAction.hashCode()

    override fun toString(): String =
            "TaskActionItem(id=$id, title='$title', action=$taskAction, rule=$rule, wayPointType=$wayPointType, " +
                    "isTopLevel=$isTopLevel, taskTypeId=$taskTypeId, ruleFactory=${ruleFactory != null})"

    companion object CREATOR : Parcelable.Creator<TaskActionItem> {
        const val PARAM_NAME_ID = "id"
        const val PARAM_NAME_TITLE = "title"
        const val PARAM_NAME_VALUE = "value"
        const val PARAM_NAME_RULE = "rule"
        const val PARAM_NAME_WAY_POINT_TYPE = "way_point_type"
        const val PARAM_NAME_PRE_ACTION_SCRIPT_ID = "pre_action_script_id"
        const val PARAM_NAME_POST_ACTION_SCRIPT_ID = "post_action_script_id"
        const val PARAM_NAME_REALTIME = "realtime"
        const val PARAM_NAME_IS_TOP_LEVEL = "is_top_level"
        const val PARAM_NAME_PROMPT_AFTER_CHECK_IN = "prompt_driver_after_check_in"
        const val PARAM_NAME_TASK_TYPE_ID = "task_type_id"
        const val PARAM_NAME_OWNER_TYPE = "owner_type"
        const val PARAM_NAME_RULE_FACTORY = "rule_factory"
        const val PARAM_NAME_DATA = "data"

        const val WAY_POINT_TYPE_ANY = 1

        /** The items of [items] whose action is [taskAction], in their order. */
        @JvmStatic
        fun getItemsByTaskAction(items: Collection<TaskActionItem>, taskAction: TaskAction): List<TaskActionItem> =
                items.filter { it.taskAction == taskAction }

        /** The actions as a JSON array that the JSON constructor reads back. */
        @JvmStatic
        fun toJson(items: Collection<TaskActionItem>): JSONArray =
                JSONArray().apply { items.forEach { put(it.toJson()) } }

        override fun createFromParcel(parcel: Parcel): TaskActionItem = TaskActionItem(parcel)

        override fun newArray(size: Int): Array<TaskActionItem?> = arrayOfNulls(size)
    }
}

package evlaria.models.configuration

import evlaria.util.annotations.Mockable

import org.json.JSONObject

/**
 * Missing or non-numeric JSON values fall back to the DEFAULT_ constants. Values are not
 * range-checked, so a negative notify time is kept as given.
 */
@Mockable
data class BreakConfig(
    /**
     * Time in minutes before the break start when the alerts will be shown.
     */
    val notifyBeforeBreakStart: Int,

    /**
     * Time in minutes before the break end when the reminder will be shown.
     */
    val notifyBeforeBreakEnd: Int,

    /**
     * Time in minutes after the break has started when the reminder is shown.
     */
    val reminderAfterStartMinutes: Int,

    /**
     * Time in minutes after the break start reminder can be snoozed.
     */
    val reminderAfterStartSnoozeMinutes: Int,

    /**
     * Time in minutes after the break has ended when the reminder is shown.
     */
    val reminderAfterEndMinutes: Int,

    /**
     * Enables automatic break handling.
     */
    val automaticBreaks: Boolean,

    val enabled: Boolean
) {
    /**
     * Constructor that parses data from the JSON object.
     */
    constructor(jsonObject: JSONObject) : this(
        jsonObject.optInt(PARAM_NAME_NOTIFY_BREAK_START_BEFORE_MINUTES, DEFAULT_ALERT_TIME_BEFORE_BREAK_START_MINUTES),
        jsonObject.optInt(PARAM_NAME_NOTIFY_BREAK_END_BEFORE_MINUTES, DEFAULT_ALERT_TIME_BEFORE_BREAK_END_MINUTES),
        jsonObject.optInt(PARAM_NAME_REMINDER_TIMEOUT_BREAK_START_MINUTES, DEFAULT_REMINDER_AFTER_START_BREAK_MINUTES),
        jsonObject.optInt(
            PARAM_NAME_REMINDER_TIMEOUT_BREAK_START_SNOOZE_MINUTES,
            DEFAULT_REMINDER_AFTER_START_BREAK_SNOOZE_MINUTES
        ),
        jsonObject.optInt(PARAM_NAME_REMINDER_TIMEOUT_BREAK_END_MINUTES, DEFAULT_REMINDER_AFTER_END_BREAK_MINUTES),
        jsonObject.optBoolean(PARAM_NAME_AUTOMATIC_BREAKS, DEFAULT_AUTOMATIC_BREAKS),
        jsonObject.optBoolean(PARAM_NAME_ENABLED, DEFAULT_BREAKS_ENABLED)
    )

    /**
     * Constructor that creates an instance with default values.
     */
    constructor() : this(JSONObject())

    /**
     * A negative reminderAfterStartMinutes turns the start reminder off; zero still counts as
     * enabled.
     */
    val isStartReminderEnabled
        get() = reminderAfterStartMinutes >= 0

    /**
     * A negative reminderAfterEndMinutes turns the end reminder off; zero still counts as enabled.
     */
    val isEndReminderEnabled
        get() = reminderAfterEndMinutes >= 0

    companion object {
        //namings for the config from the server
        private const val PARAM_NAME_NOTIFY_BREAK_START_BEFORE_MINUTES = "notify_before_start"
        private const val PARAM_NAME_NOTIFY_BREAK_END_BEFORE_MINUTES = "notify_before_end"
        private const val PARAM_NAME_REMINDER_TIMEOUT_BREAK_START_MINUTES = "reminder_after_start_minutes"
        private const val PARAM_NAME_REMINDER_TIMEOUT_BREAK_START_SNOOZE_MINUTES = "reminder_after_start_snooze_minutes"
        private const val PARAM_NAME_REMINDER_TIMEOUT_BREAK_END_MINUTES = "reminder_after_end_minutes"
        private const val PARAM_NAME_AUTOMATIC_BREAKS = "automatic"
        private const val PARAM_NAME_ENABLED = "enabled"

        //defaults if not specified
        const val DEFAULT_ALERT_TIME_BEFORE_BREAK_START_MINUTES = 10
        const val DEFAULT_ALERT_TIME_BEFORE_BREAK_END_MINUTES = 10
        const val DEFAULT_REMINDER_AFTER_START_BREAK_MINUTES = 10
        const val DEFAULT_REMINDER_AFTER_START_BREAK_SNOOZE_MINUTES = 10
        const val DEFAULT_REMINDER_AFTER_END_BREAK_MINUTES = 10
        /**
         * Breaks and automatic handling both default to off, so the no-argument constructor yields
         * a disabled config with every timing at 10 minutes.
         */
        const val DEFAULT_AUTOMATIC_BREAKS = false
        const val DEFAULT_BREAKS_ENABLED = false
    }
}

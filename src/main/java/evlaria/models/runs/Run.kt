package evlaria.models.runs

import org.json.JSONObject

/**
 * A run: a planned route of tasks that a driver takes as a whole. [state] comes from the server's
 * status code.
 */
data class Run(
    val id: Long,
    val title: String?,
    val externalId: String?,
    val state: RunState
) {
    /** A placeholder for a run known only by id. */
    constructor(id: Long) : this(id, null, null, RunState.UNKNOWN)

    /** Missing or JSON-null texts become null; a missing or unknown status gives UNKNOWN. */
    constructor(json: JSONObject) : this(
        json.optLong("id"),
        if (json.isNull("title")) null else json.optString("title"),
        if (json.isNull("external_id")) null else json.optString("external_id"),
        RunState.fromCode(json.optInt("status", RunState.UNKNOWN.code))
    )

    enum class RunState(val code: Int) {
        UNKNOWN(-1),
        PLANNED(0),
        ACTIVE(1),
        DONE(2);

        companion object {
            @JvmStatic
            fun fromCode(code: Int): RunState = values().firstOrNull { it.code == code } ?: UNKNOWN
        }
    }
}

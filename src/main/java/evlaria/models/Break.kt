/*
 * Models a break within a run and tracks when and where it actually started and ended. It is built
 * from server JSON or from direct values. The estimated times are fixed. The actual times and
 * coordinates are private vars that only start and end change, and callers read them through
 * getters. Whether the break has started or ended depends only on whether its actual time strings
 * are non-empty, which drives isActive, getMillisLeft and the guards in start and end.
 */
package evlaria.models

import android.content.ContentValues
import android.location.Location
import evlaria.logging.BringgLog
import evlaria.util.TimeUtil
import evlaria.util.annotations.Mockable
import evlaria.util.ext.StringExtensions
import org.json.JSONObject

@Mockable
data class Break(override val id : Long,
            override val runId : Long,
            override val priority : Long,
            val estimatedStartTime : String,
            val estimatedEndTime : String,
            private var actualStartTime : String,
            private var actualEndTime : String,
            private var actualStartLat : Double?,
            private var actualStartLng : Double?,
            private var actualEndLat : Double?,
            private var actualEndLng : Double?) : TaskComparable {

    private val TAG: String = "Break"

    /**
     * org.json's optDouble without a fallback gives NaN for a missing key, so absent coordinates
     * arrive as NaN, not null.
     */
    constructor(jsonObject: JSONObject) : this(
            id = jsonObject.optLong("id"),
            runId = jsonObject.optLong("run_id"),
            priority = jsonObject.optLong("position"),
            estimatedStartTime = jsonObject.optString("estimated_start_time"),
            estimatedEndTime = jsonObject.optString("estimated_end_time"),
            actualStartTime = jsonObject.optString("actual_start_time") ?: "",
            actualEndTime = jsonObject.optString("actual_end_time") ?: "",
            actualStartLat = jsonObject.optDouble("actual_start_lat"),
            actualStartLng = jsonObject.optDouble("actual_start_lng"),
            actualEndLat = jsonObject.optDouble("actual_end_lat"),
            actualEndLng = jsonObject.optDouble("actual_end_lng"))


    /**
     * Read-only views of the private actual values, which only start and end change.
     */
    val startedAt get() = actualStartTime
    val startLatitude get() = actualStartLat
    val startLongitude get() = actualStartLng
    val endedAt get() = actualEndTime
    val endLatitude get() = actualEndLat
    val endLongitude get() = actualEndLng

    val timeFormattedStartTime: String get() = TimeUtil.getReadableDateFormatMinutes(TimeUtil.AdjustTZForServerTimeString(estimatedStartTime))

    val timeFormattedEndTime: String get() = TimeUtil.getReadableDateFormatMinutes(TimeUtil.AdjustTZForServerTimeString(estimatedEndTime))

    /**
     * True only between a recorded start and a recorded end.
     */
    val isActive get() = hasStarted && !hasEnded

    val hasStarted get() = StringExtensions.nonEmpty(actualStartTime)

    val hasEnded get() = StringExtensions.nonEmpty(actualEndTime)

    /**
     * Gives estimated end minus estimated start, clamped at zero; 10:00 to 10:30 gives 1,800,000,
     * and an end before the start gives 0.
     */
    fun getDurationMillis() : Long{
        return Math.max(TimeUtil.getTimeFromServerDateString(estimatedEndTime) - TimeUtil.getTimeFromServerDateString(estimatedStartTime), 0L)
    }

    /**
     * Counts from the actual start once started, else from the estimated start. A 30-minute break
     * started 10 minutes ago leaves 1,200,000. An estimated start still in the future makes the
     * elapsed part negative, so the result exceeds the duration.
     */
    fun getMillisLeft(): Long = when {
        hasEnded -> 0L
        hasStarted -> Math.max(getDurationMillis() - (System.currentTimeMillis() - TimeUtil.getTimeFromServerDateString(actualStartTime)), 0L)
        else -> Math.max(getDurationMillis() - (System.currentTimeMillis() - TimeUtil.getTimeFromServerDateString(estimatedStartTime)), 0L)
    }

    /**
     * The column names differ from the JSON keys; position is stored as priority, and
     * actual_start_lat as start_lat.
     */
    fun serializeToDB() : ContentValues {
        return contentValues.apply {
            put("id", id)
            put("run_id", runId)
            put("priority", priority)
            put("estimated_start_time", estimatedStartTime)
            put("estimated_end_time", estimatedEndTime)
            put("actual_start_time", actualStartTime)
            put("actual_end_time", actualEndTime)
            put("start_lat", actualStartLat)
            put("start_lng", actualStartLng)
            put("end_lat", actualEndLat)
            put("end_lng", actualEndLng)
        }
    }

    /**
     * Each read builds a new ContentValues, so every serializeToDB call fills its own empty row.
     */
    internal val contentValues : ContentValues
        get() = ContentValues()

    /**
     * Refuses a second start, logs it and returns false. The coordinates are set before the time
     * string, the value that hasStarted checks.
     */
    fun start(time : Long, location: Location) : Boolean
    {
        if (hasStarted) {
            BringgLog.error(TAG, "ignoring start break- break already started, break=$this")
            return false
        }

        actualStartLat = location.latitude
        actualStartLng = location.longitude

        actualStartTime = TimeUtil.getServerFriendlyTimeString(time)
        return true
    }

    /**
     * Guards only against a second end and does not look at hasStarted, so a break can be ended
     * without a start.
     */
    fun end(time : Long, location: Location) : Boolean {
        if (hasEnded) {
            BringgLog.error(TAG, "ignoring end break- break already ended, break=$this")
            return false
        }

        actualEndLat = location.latitude
        actualEndLng = location.longitude

        actualEndTime = TimeUtil.getServerFriendlyTimeString(time)
        return true
    }

}

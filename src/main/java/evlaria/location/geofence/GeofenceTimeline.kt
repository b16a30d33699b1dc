/*
 * Pairs optional waypoint transition data with the time it was handled, and exposes the data's
 * fields through accessors that fall back to -1 sentinels when the data is null.
 */
package evlaria.location.geofence

data class GeofenceTimeline(
    val wayPointTransitionData: WayPointTransitionData?,
    val handledTs: Long,
) {
    fun getSmartAlertTriggeredTs(): Long = wayPointTransitionData?.triggeredTs ?: EMPTY_TS
    fun getCurrentTriggerActionType(): Int = wayPointTransitionData?.currentTriggerActionType ?: EMPTY_TYPE
    fun getOriginalTriggerActionType(): Int = wayPointTransitionData?.originalTriggerActionType ?: EMPTY_TYPE
    /**
     * The algorithm-run total reuses the timestamp sentinel EMPTY_TS.
     */
    fun getTotalAlgorithmRun(): Long = wayPointTransitionData?.totalAlgorithmRun ?: EMPTY_TS

    val taskId: Long get() = wayPointTransitionData?.taskId ?: EMPTY_ID
    val wayPointId: Long get() = wayPointTransitionData?.waypointId ?: EMPTY_ID

    companion object {
        const val EMPTY_TS = -1L
        const val EMPTY_TYPE = -1
        const val EMPTY_ID = -1L

        /**
         * Both the data and handledTs are empty, so every accessor on the result returns -1.
         */
        @JvmStatic
        fun empty(): GeofenceTimeline = GeofenceTimeline(wayPointTransitionData = null, handledTs = EMPTY_TS)
    }
}

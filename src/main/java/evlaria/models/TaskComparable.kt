package evlaria.models

/**
 * interface used to compare tasks and breaks
 */
interface TaskComparable {
    val priority: Long

    /**
     * Tasks and breaks are grouped together by this value.
     */
    val runId: Long

    val id: Long
}

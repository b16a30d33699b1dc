package evlaria.providers

/**
 * Extends [PendingTaskRequestDataProvider] with some more features
 */
interface PendingRequestDataProvider : PendingTaskRequestDataProvider {
    /**
     * These add queue-wide state on top of the per-task checks inherited below.
     */
    fun isEmpty(): Boolean
    fun getPendingRequestCount(): Int
    fun wasRetryScheduled(): Boolean
    fun getNextRetrySchedule(): Long
}

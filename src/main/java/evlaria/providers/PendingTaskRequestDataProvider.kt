/*
 * Reports whether calls are pending, either overall for tasks or per task id.
 */
package evlaria.providers

interface PendingTaskRequestDataProvider {
    fun hasPendingTaskRelatedCalls(): Boolean
    fun hasPendingCalls(taskId: Long): Boolean
}

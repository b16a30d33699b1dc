/*
 * Pairs one status code with a collection of task ids.
 */
package evlaria.content.actions

class TasksStatusUpdateAsyncRequestData(taskIds: Collection<Long>, val status: Int) : TasksActionAsyncRequestData(taskIds)

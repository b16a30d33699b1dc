/*
 * Open base for requests that address several tasks by id at once.
 */
package evlaria.content.actions

open class TasksActionAsyncRequestData(val taskIds: Collection<Long>)

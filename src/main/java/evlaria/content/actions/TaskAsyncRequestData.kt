/*
 * Wraps a whole task with an integer type, taking the task id from the task.
 */
package evlaria.content.actions

import evlaria.models.tasks.Task

class TaskAsyncRequestData(val task:Task, val type: Int): TaskActionAsyncRequestData(task.id){
}

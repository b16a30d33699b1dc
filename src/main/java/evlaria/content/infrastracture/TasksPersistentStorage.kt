/*
 * Contract for persisted tasks: listing them, removing one by id, and checking whether a task had
 * a given alert type.
 */
package evlaria.content.infrastracture

import evlaria.models.tasks.Task

interface TasksPersistentStorage {
    fun getExistingTaskIds() : Map<Long, Int>
    fun removeTaskById(id: Long): Boolean
    fun taskHadAlert(taskId:Long, alertType:Int) : Boolean
    fun getTasks() : Collection<Task>
}

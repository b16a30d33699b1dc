/*
 * Fetches a task by id, possibly null, and tests id membership.
 */
package evlaria.providers

import evlaria.models.tasks.Task

interface TaskByIdProvider {
    fun getTaskById(taskId: Long): Task?
    
    fun containsTask(id: Long): Boolean
}

package evlaria.models

/**
 * A task's new priority, sent in a batch priority update.
 */
data class TaskData(val taskId: Long, val priority: Long)

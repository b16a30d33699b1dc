package evlaria.content.polling

import evlaria.models.TasksAndBreaks
import evlaria.models.tasks.Task

/**
 * Receives what the task fetcher loads from the server.
 */
interface OnTaskLoadedListener {
    /** The driver's open tasks and breaks, which replace those known before. */
    fun onTasksLoaded(tasksAndBreaks: TasksAndBreaks)

    /** One task loaded on its own; it is added or replaces the known copy. */
    fun onTaskLoaded(task: Task)
}

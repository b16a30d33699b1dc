package evlaria.content.actions

import evlaria.models.Task

/**
 * Uses evlaria.models.Task, not the evlaria.models.tasks.Task type.
 */
class TaskListActionAsyncRequestData(val tasks: Collection<Task>)

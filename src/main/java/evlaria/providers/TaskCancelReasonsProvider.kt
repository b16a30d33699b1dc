package evlaria.providers

import evlaria.models.Task

interface TaskCancelReasonsProvider {
    /**
     * Task here is evlaria.models.Task, not evlaria.models.tasks.Task. The task argument may
     * be null.
     */
    fun getTaskCancelReasons(task: Task?): Collection<String>
}

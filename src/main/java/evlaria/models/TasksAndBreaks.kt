package evlaria.models

import evlaria.logging.BringgLog
import evlaria.models.tasks.Task
import java.util.TreeMap

/**
 * used to contain the fetched tasks and breaks
 */
data class TasksAndBreaks(val tasks: List<Task>, val breaks: List<Break>) {
    /**
     * If two tasks share an id, the last one wins. Grouping uses this map, so each id appears only
     * once in the runs.
     */
    val taskMap: Map<Long, Task> = tasks.associateBy(Task::id)
    /**
     * a map that contains for each runId the list of tasks and breaks to this runId
     * it's a TreeMap so it is sorted by runId
     * the lists inside are not currently sorted
     */
    val tasksAndBreaksByRunId: Map<Long, List<TaskComparable>> = (taskMap.values + breaks)
            .groupByTo(TreeMap(), TaskComparable::runId)

    /**
     * Writes one log line per run, listing only its task ids. Breaks are counted in the summary
     * line only.
     */
    init {
        BringgLog.info(TAG, "initialized with ${tasksAndBreaksByRunId.size} runs, ${taskMap.size} tasks, ${breaks.size} breaks")
        tasksAndBreaksByRunId.forEach { (runId, runTasksAndBreaks) ->
            val runTasksIds = runTasksAndBreaks.filterIsInstance<Task>().map(Task::id)
            BringgLog.info(TAG, "initialized, runId=${runId}, taskIds=$runTasksIds")
        }
    }

    /**
     * Only checks tasks, never breaks.
     */
    fun containsTask(taskId: Long): Boolean {
        return taskMap.containsKey(taskId)
    }

    companion object {
        private const val TAG = "TasksAndBreaks"
    }
}

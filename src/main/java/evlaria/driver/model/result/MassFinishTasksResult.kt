package evlaria.driver.model.result

/**
 * Ids of the started tasks that finished, and of those whose finish request failed.
 */
data class MassFinishTasksResult(
    val completedTaskIds: List<Long>,
    val uncompletedTaskIds: List<Long>
)

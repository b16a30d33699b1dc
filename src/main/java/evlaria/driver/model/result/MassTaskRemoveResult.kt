package evlaria.driver.model.result

/**
 * Ids of the tasks that a mass remove event removed locally.
 */
data class MassTaskRemoveResult(val taskIds: Set<Long>)

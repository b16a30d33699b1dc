package evlaria.models.configuration

import androidx.collection.LongSparseArray
import evlaria.util.annotations.Mockable

/**
 * Per task configuration settings, keyed by the task's configuration id
 * (the "task_configurations" of [ModelConfigurations]).
 */
@Mockable
class TaskConfig(private val taskConfigurations: LongSparseArray<TaskModelConfig>) {

    /**
     * The location update interval that the task configuration [taskConfigurationId] sets for a
     * task in [taskStatus] (-2 for a late task), or null when it sets none.
     */
    fun getLocationIntervalMillis(taskConfigurationId: Long, taskStatus: Int): Long? =
            taskConfigurations[taskConfigurationId]?.getLocationUpdateIntervals(taskStatus)
}

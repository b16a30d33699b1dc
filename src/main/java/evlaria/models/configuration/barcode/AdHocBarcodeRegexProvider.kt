/*
 * Supplies ad hoc scan match patterns from the current configuration. It prefers the task's
 * configuration entry, then the entry for its tag, then the global set. Reject patterns are always
 * empty.
 */
package evlaria.models.configuration.barcode

import androidx.annotation.VisibleForTesting
import evlaria.models.Task
import evlaria.providers.ConfigProvider
import evlaria.util.annotations.Mockable

@Mockable
open class AdHocBarcodeRegexProvider(private val configProvider: ConfigProvider) : BarcodeRegexProvider {
    override fun getBarcodeMatchRegex(): HashSet<String> = configRegex

    /**
     * The first non-empty set wins. For example, an empty task entry and a tag entry with one
     * pattern returns that one pattern. A missing map entry counts as empty.
     */
    override fun getBarcodeMatchRegex(task: Task): Set<String> {
        val taskRegex = getTaskConfigRegex(task.taskConfigurationId)
        if (taskRegex.isNotEmpty()) {
            return taskRegex
        }

        val tagRegex = getTagConfigRegex(task.tagId)
        if (tagRegex.isNotEmpty()) {
            return tagRegex
        }

        return configRegex
    }

    override fun getBarcodeRejectRegex(): Set<String> = emptySet()

    override fun getBarcodeRejectRegex(task: Task): Set<String> = emptySet()

    @VisibleForTesting
    open val configRegex: HashSet<String>
        get() = configProvider.configuration.adHocScanningConfig.adHocScanRegexMatchSet

    @VisibleForTesting
    open fun getTaskConfigRegex(taskConfigurationId: Long): Set<String> = (configProvider.configuration.taskActionsConfig[taskConfigurationId])?.adHocScanRegexMatchSet ?: emptySet()

    @VisibleForTesting
    open fun getTagConfigRegex(tagId: Long): Set<String> = (configProvider.configuration.tagActionsConfig[tagId])?.adHocScanRegexMatchSet ?: emptySet()
}

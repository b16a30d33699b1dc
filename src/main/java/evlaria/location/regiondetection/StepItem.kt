package evlaria.location.regiondetection

/**
 * One step of a region detection run: the step id, when it ran and the alert data it saw (null
 * when the step had none).
 */
data class StepItem(
    val step: Int,
    val currentTs: Long,
    val data: SmartAlertData?
)

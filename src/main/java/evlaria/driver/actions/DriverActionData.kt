/*
 * Carries the identifiers and sharing flag for a driver action; the internal constructor means
 * code outside the module builds instances through the nested Builder.
 */
package evlaria.driver.actions

import evlaria.models.QuestionResult

import java.util.ArrayList

data class DriverActionData internal constructor(
    val actionId: Long,
    val taskId: Long,
    val wayPointId: Long,
    val inventoryItemId: Long,
    val shareWithCustomer: Boolean,
    val questionsResults : ArrayList<QuestionResult>
) {

    /**
     * Unset ids stay 0 and shareWithCustomer stays false; each setter returns the same builder for
     * chaining.
     */
    class Builder {
        private var actionId: Long = 0
        private var taskId: Long = 0
        private var waypointId: Long = 0
        private var inventoryItemId: Long = 0
        private var shareWithCustomer: Boolean = false

        fun actionId(actionId: Long): Builder = apply { this.actionId = actionId }
        fun taskId(taskId: Long): Builder = apply { this.taskId = taskId }
        fun waypointId(waypointId: Long): Builder = apply { this.waypointId = waypointId }
        fun inventoryItemId(inventoryItemId: Long): Builder =
            apply { this.inventoryItemId = inventoryItemId }
        fun shareWithCustomer(shareWithCustomer: Boolean): Builder =
            apply { this.shareWithCustomer = shareWithCustomer }

        /**
         * questionsResults has no setter and is always a new empty list, so separate build() calls
         * never share one.
         */
        fun build(): DriverActionData =
            DriverActionData(actionId, taskId, waypointId, inventoryItemId, shareWithCustomer , arrayListOf())
    }
}

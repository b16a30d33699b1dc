/*
 * Maps the integer order type of a cancel reason to an enum constant.
 */
package evlaria.models.configuration.task_cancel

enum class TaskCancelType(val value: Int) {

    ANY(0),
    PICKUP(1),
    DROP_OFF(2),
    PICKUP_AND_DROP_OFF(3);

    companion object {

        /**
         * Scans the constants one by one and returns ANY when none matches, for example for 7.
         */
        fun valueOf(value: Int) : TaskCancelType {
            for (taskCancelType in values()) {
                if (taskCancelType.value == value) {
                    return taskCancelType
                }
            }
            return ANY
        }
    }
}

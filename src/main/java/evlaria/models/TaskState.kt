/*
 * Maps an optional task to one TaskStates value, computed once when the object is built.
 */
package evlaria.models

open class TaskState (
        val task: Task? = null
) {
    /**
     * The checks run in order, so a task that is both canceled and done reports CANCELED. Check-in
     * only counts once the task has started.
     */
    open val currentState: TaskStates = when {
            task == null            -> TaskStates.NO_TASK

            task.isCanceled()       -> TaskStates.CANCELED

            task.isDone()           -> TaskStates.DONE
            !task.isStarted() -> TaskStates.NEW_TASK

            task.isCheckedIn()      -> TaskStates.ARRIVED_AT_CURRENT_DESTINATION

            task.currentWayPointIndex == 0 -> TaskStates.ON_THE_WAY_TO_FIRST_DESTINATION

            else                    -> TaskStates.ON_THE_WAY_TO_NEXT_DESTINATION
    }
}

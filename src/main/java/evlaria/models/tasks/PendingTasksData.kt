/*
 * Holds three counts; hasData is true once any one of them is above zero.
 */
package evlaria.models.tasks

class PendingTasksData(
    val beingPrepared: Int,
    val ready: Int,
    val driversInQueue: Int,
) {
    fun hasData(): Boolean {
        return beingPrepared > 0 || ready > 0 || driversInQueue > 0
    }
}

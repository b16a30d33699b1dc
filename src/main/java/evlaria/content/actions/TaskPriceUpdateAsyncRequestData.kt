/*
 * Task request carrying the total, delivery and left-to-be-paid amounts as doubles.
 */
package evlaria.content.actions

class TaskPriceUpdateAsyncRequestData(taskId: Long, val totalPrice: Double, val deliveryPrice: Double, val leftToBePaid: Double): TaskActionAsyncRequestData(taskId)

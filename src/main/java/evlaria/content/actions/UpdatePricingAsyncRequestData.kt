/*
 * Carries the same three price amounts as the task price update request.
 */
package evlaria.content.actions

class UpdatePricingAsyncRequestData(taskId: Long, val totalPrice: Double, val deliveryPrice: Double, val leftToBePaid: Double): TaskActionAsyncRequestData(taskId)

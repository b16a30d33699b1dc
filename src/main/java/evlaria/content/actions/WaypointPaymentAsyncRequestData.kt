/*
 * Waypoint payment request; Java callers may drop trailing arguments, so payment and tip default
 * to zero and token id and signature to null.
 */
package evlaria.content.actions

class WaypointPaymentAsyncRequestData @JvmOverloads constructor(taskId: Long, wayPointId: Long, val payment: Float = 0f, val tip: Float = 0f, val tokenId: String? = null, val signature: ByteArray? = null) : WaypointActionAsyncRequestData(taskId, wayPointId)

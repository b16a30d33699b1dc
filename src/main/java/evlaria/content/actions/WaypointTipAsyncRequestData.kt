/*
 * Request data for tipping on a waypoint; the JVM overloads let Java callers omit tip (defaults to
 * 0) and signature (defaults to null).
 */
package evlaria.content.actions

class WaypointTipAsyncRequestData @JvmOverloads constructor(taskId: Long,
                                  wayPointId: Long,
                                  val tip: Float = 0f,
                                  val signature: ByteArray? = null) : WaypointActionAsyncRequestData(taskId, wayPointId)

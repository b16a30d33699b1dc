/*
 * Declares two ETA operations: a callback-based report of the ETA home to the server, and a
 * synchronous origin-to-destination distance lookup that may return null.
 */
package evlaria.connection.http.api

import evlaria.connection.http.callbacks.ResponseCallback
import evlaria.connection.http.models.DistanceMatrix

interface ETAApi {

    fun sendETAToHome(duration: Long, distance: Long, originalJson: String, isLastUpdate: Boolean, callback: ResponseCallback)

    fun calcETAToDestination(originLat: Double, originLng: Double, destinationLat: Double, destinationLng: Double): DistanceMatrix?

}

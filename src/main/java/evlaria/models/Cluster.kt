/*
 * Declares a group of waypoints that reports whether it is a pickup.
 */
package evlaria.models

interface Cluster {
    fun getWayPoints(): Array<Waypoint>
    fun isPickup(): Boolean
}
